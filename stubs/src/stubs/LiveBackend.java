/*
 * Stands in for the app's own backend on premc.vendor.example (HttpPath.mcPath(), every /mc/zb/...
 * call): the licence check, and the merchant's rooms, scripts, script details and goods, stored in
 * memory per businessId from what the app posts (forms) and answered in the {resultCode, resultMsg,
 * resultData} shape the json/ classes read. The licence check (/mc/zb/common/balance) always
 * refuses: nothing passes it.
 */
package stubs;

import stubs.Router.Reply;
import stubs.Router.Req;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class LiveBackend {

    private static final String HOST = "premc.vendor.example";

    /** One kind of record: the fields the app's bean has (dataentity/), ids counted from 1. */
    private static final class Table {
        final List<String> fields, ints;
        final Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
        int next = 1;

        Table(String fields, String ints) {
            this.fields = Arrays.asList(fields.split(","));
            this.ints = Arrays.asList(ints.split(","));
        }

        Map<String, Object> add(Req req) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", next);
            row.put("gmtCreated", now());
            rows.put(next++, row);
            set(row, req);
            return row;
        }

        /** Copies the request's parameters that are fields of this table; businessId is never changed. */
        void set(Map<String, Object> row, Req req) {
            for (String f : fields) {
                String v = req.param(f);
                if (v == null || f.equals("businessId") && row.containsKey(f)) {
                    continue;
                }
                if (!ints.contains(f)) {
                    row.put(f, v);
                } else if (v.matches("-?\\d+")) {
                    row.put(f, Integer.valueOf(v));
                }
            }
            row.put("gmtModified", now());
        }

        /** The row of this id, if the businessId (when given) is its owner's. */
        Map<String, Object> find(String id, String businessId) {
            Map<String, Object> row = id != null && id.matches("\\d+") ? rows.get(Integer.valueOf(id)) : null;
            return row == null || businessId != null && !businessId.equals(row.get("businessId")) ? null : row;
        }

        List<Map<String, Object>> where(Predicate<Map<String, Object>> test) {
            return rows.values().stream().filter(test).collect(Collectors.toList());
        }
    }

    private final MerchantPlatform merchants;
    private Table rooms, scripts, details, goods;
    /** A script's reply order rule (dataSort) per scriptId|dataType, as sortUpdate set it. */
    private final Map<String, String> sortRules = new HashMap<>();

    LiveBackend(MerchantPlatform merchants) {
        this.merchants = merchants;
        reset();
    }

    synchronized void reset() {
        rooms = new Table("businessId,businessName,zbjId,roomId,zbjName,zbjType,zbjUserid,zbjUsername,zbjSculpture,"
                + "zbjAnchorId,zbjSwitch,roomPeopleNumber,status", "roomPeopleNumber");
        scripts = new Table("businessId,zbjId,scriptName,scriptType,status", "");
        details = new Table("businessId,scriptId,dataType,dataKey,dataValue,detailName,cardId,status", "");
        goods = new Table("businessId,zbjId,cardId,aggCardId,componentId,liveCardType,sources,source,originAmount,"
                + "actualAmount,discount,webUrl", "zbjId,liveCardType,sources");
        sortRules.clear();
    }

    synchronized Object state() {
        return Reply.map("rooms", rooms.rows.values(), "scripts", scripts.rows.values(),
                "details", details.rows.values(), "goods", goods.rows.values());
    }

    void join(Router router) {
        Map<String, Router.Endpoint> paths = new LinkedHashMap<>();
        paths.put("common/balance", this::balance);
        paths.put("zbj/list", this::roomList);
        paths.put("zbj/add", this::roomAdd);
        paths.put("zbj/update", req -> update(rooms, req));
        paths.put("script/list", this::scriptList);
        paths.put("script/add", this::scriptAdd);
        paths.put("script/update", req -> update(scripts, req));
        paths.put("detail/list", this::detailList);
        paths.put("detail/add", this::detailAdd);
        paths.put("detail/update", req -> update(details, req));
        paths.put("detail/del", this::detailDel);
        paths.put("detail/sortUpdate", this::detailSortUpdate);
        paths.put("goods/zbjGoodsList", this::goodsList);
        paths.put("goods/zbjGoodsAdd", this::goodsAdd);
        paths.put("goods/delGoods", this::goodsDel);
        paths.put("goods/delGoodsByZbjId", this::goodsDelByRoom);
        paths.put("goods/getGoodsByCardId", this::goodsByCardId);
        for (Map.Entry<String, Router.Endpoint> p : paths.entrySet()) {
            Router.Endpoint e = p.getValue();
            router.route(HOST, "/mc/zb/" + p.getKey(), req -> {
                synchronized (this) {
                    return e.answer(req);
                }
            });
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Reply ok(Object data) {
        return Reply.json(Reply.map("resultCode", "SUCCESS", "resultMsg", "成功", "resultData", data));
    }

    private static Reply fail(String message) {
        return Reply.json(Reply.map("resultCode", "FAIL", "resultMsg", message));
    }

    /** {list, count}: one page when page and pageSize are sent, else all; count is the whole number. */
    private static Reply list(Req req, List<Map<String, Object>> all) {
        List<Map<String, Object>> page = all;
        String p = req.param("page"), size = req.param("pageSize");
        if (p != null && size != null && p.matches("\\d+") && size.matches("\\d+")) {
            int n = Integer.parseInt(size), from = Math.max(Integer.parseInt(p) - 1, 0) * n;
            page = all.subList(Math.min(from, all.size()), Math.min(from + n, all.size()));
        }
        return ok(Reply.map("list", page, "count", all.size()));
    }

    private static boolean notDeleted(Map<String, Object> row) {
        return !"0".equals(row.get("status"));
    }

    private static boolean same(Object value, String param) {
        return param == null || value != null && param.equals(value.toString());
    }

    /** The app's licence (activation) check: always "not activated, balance below zero". */
    private Reply balance(Req req) {
        return Reply.json(Reply.map("resultCode", "SUCCESS", "resultMsg", "账户未激活",
                "resultData", Reply.map("activation", false, "balance", -1)));
    }

    private Reply update(Table table, Req req) {
        Map<String, Object> row = table.find(req.param("id"), req.param("businessId"));
        if (row == null) {
            return fail("记录不存在");
        }
        table.set(row, req);
        return ok(null);
    }

    private Reply roomList(Req req) {
        String businessId = req.param("businessId");
        return list(req, rooms.where(r -> r.get("businessId").equals(businessId)));
    }

    private Reply roomAdd(Req req) {
        String businessId = req.param("businessId");
        if (businessId == null || businessId.isEmpty()) {
            return fail("businessId不能为空");
        }
        Map<String, Object> room = rooms.add(req);
        room.putIfAbsent("businessName", merchants.merchantName(businessId));
        room.putIfAbsent("status", "1");
        return ok(room.get("id"));
    }

    private Reply scriptList(Req req) {
        String businessId = req.param("businessId"), zbjId = req.param("zbjId");
        return list(req, scripts.where(s -> s.get("businessId").equals(businessId) && notDeleted(s) && same(s.get("zbjId"), zbjId)));
    }

    private Reply scriptAdd(Req req) {
        String businessId = req.param("businessId");
        if (businessId == null || businessId.isEmpty()) {
            return fail("businessId不能为空");
        }
        Map<String, Object> script = scripts.add(req);
        script.putIfAbsent("status", "1");
        return ok(script.get("id"));
    }

    /**
     * By businessId, then scriptId and dataType, or dataTypes (a comma list), or cardId; deleted
     * ones (status "0") left out. Ordered by numeric dataKey (the sort screens' order, the timed
     * replies' interval), the rest after them by id. Each carries the reply order rule of its
     * script and dataType.
     */
    private Reply detailList(Req req) {
        String businessId = req.param("businessId"), types = req.param("dataTypes");
        List<String> typeList = types == null ? null : Arrays.asList(types.split(","));
        List<Map<String, Object>> found = details.where(d -> d.get("businessId").equals(businessId) && notDeleted(d)
                && same(d.get("scriptId"), req.param("scriptId")) && same(d.get("dataType"), req.param("dataType"))
                && same(d.get("cardId"), req.param("cardId")) && (typeList == null || typeList.contains(d.get("dataType"))));
        found.sort(Comparator.comparing((Map<String, Object> d) -> !isNumber(d.get("dataKey")))
                .thenComparingDouble(d -> isNumber(d.get("dataKey")) ? Double.parseDouble((String) d.get("dataKey")) : 0)
                .thenComparingInt(d -> (Integer) d.get("id")));
        List<Map<String, Object>> withRule = new ArrayList<>();
        for (Map<String, Object> d : found) {
            Map<String, Object> copy = new LinkedHashMap<>(d);
            copy.put("dataSort", sortRules.getOrDefault(d.get("scriptId") + "|" + d.get("dataType"), "0"));
            withRule.add(copy);
        }
        return list(req, withRule);
    }

    private static boolean isNumber(Object value) {
        return value instanceof String && ((String) value).matches("\\s*-?\\d+(\\.\\d+)?\\s*");
    }

    /** A detail of one of the merchant's scripts. */
    private Reply detailAdd(Req req) {
        String businessId = req.param("businessId");
        Map<String, Object> script = scripts.find(req.param("scriptId"), businessId);
        if (businessId == null || script == null) {
            return fail("话术不存在");
        }
        Map<String, Object> detail = details.add(req);
        detail.putIfAbsent("status", "1");
        return ok(detail.get("id"));
    }

    private Reply detailDel(Req req) {
        Map<String, Object> detail = details.find(req.param("id"), req.param("businessId"));
        if (detail == null) {
            return fail("记录不存在");
        }
        detail.put("status", "0");
        detail.put("gmtModified", now());
        return ok(null);
    }

    /** The reply order rule (dataSort) of all of one script's details of one dataType. */
    private Reply detailSortUpdate(Req req) {
        String businessId = req.param("businessId"), scriptId = req.param("scriptId"), dataType = req.param("dataType");
        String rule = req.param("dataSort");
        if (scripts.find(scriptId, businessId) == null || rule == null) {
            return fail("话术不存在");
        }
        sortRules.put(scriptId + "|" + dataType, rule);
        return ok(null);
    }

    private Reply goodsList(Req req) {
        String businessId = req.param("businessId"), zbjId = req.param("zbjId");
        return list(req, goods.where(g -> g.get("businessId").equals(businessId) && same(g.get("zbjId"), zbjId)));
    }

    private Reply goodsAdd(Req req) {
        String businessId = req.param("businessId");
        if (businessId == null || businessId.isEmpty() || !String.valueOf(req.param("zbjId")).matches("\\d+")) {
            return fail("businessId和zbjId不能为空");
        }
        return ok(goods.add(req).get("id"));
    }

    private Reply goodsDel(Req req) {
        Map<String, Object> g = goods.find(req.param("id"), req.param("businessId"));
        if (g == null) {
            return fail("商品不存在");
        }
        goods.rows.remove(g.get("id"));
        return ok(null);
    }

    private Reply goodsDelByRoom(Req req) {
        String zbjId = req.param("zbjId");
        if (zbjId == null) {
            return fail("zbjId不能为空");
        }
        goods.rows.values().removeIf(g -> same(g.get("zbjId"), zbjId));
        return ok(null);
    }

    private Reply goodsByCardId(Req req) {
        String businessId = req.param("businessId"), zbjId = req.param("zbjId"), cardId = req.param("cardId");
        List<Map<String, Object>> found = goods.where(g -> g.get("businessId").equals(businessId)
                && same(g.get("zbjId"), zbjId) && cardId != null && cardId.equals(g.get("cardId")));
        return found.isEmpty() ? fail("商品不存在") : ok(found.get(0));
    }
}
