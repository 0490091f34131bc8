/*
 * Stands in for the vendor's upload server on preapp.vendor.example (HttpPath.uploadPath()):
 * /checkstand/v3/fileUploadRename stores the voice file the app sends (UploadVoiceFilesTask) under
 * a new name and answers its public address, which then serves the bytes by GET (DownVoiceTask,
 * DownVoiceListTask); /checkstand/v3/ossdeleteObject deletes it (DeleteOSSVoiceTask). Also stands
 * in for downloads.example, where the settings' update row fetches the app's apk
 * (SetManageFragment3): a file is put there with -Dstubs.apk=<file> or the own entry /stub/file.
 * On any other host, an address no stand-in answers serves by GET what /stub/file put there (the
 * goods pictures the platforms host, webUrl of GoodsListManageActivity and GoodInfoDetailActivity).
 */
package stubs;

import stubs.Router.Part;
import stubs.Router.Reply;
import stubs.Router.Req;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class FileStore {

    static final String APK_URL = "https://downloads.example/app-zbzs-release.apk";

    /** A stored file: its type and bytes. */
    private static final class Stored {
        final String type;
        final byte[] data;

        Stored(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** Files by host + path, e.g. "preapp.vendor.example/live-assistant/10001/3f2a….amr". */
    private final Map<String, Stored> files = new LinkedHashMap<>();

    void join(Router router) {
        router.route("preapp.vendor.example", "/checkstand/v3/fileUploadRename", this::upload);
        router.route("preapp.vendor.example", "/checkstand/v3/ossdeleteObject", this::delete);
        router.routePrefix("preapp.vendor.example", "/", this::serve);
        router.routePrefix("downloads.example", "/", this::serve);
        router.routePrefix("*", "/", this::serve);
    }

    synchronized void reset() throws IOException {
        files.clear();
        String apk = System.getProperty("stubs.apk");
        if (apk != null) {
            put(APK_URL, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get(apk)));
        }
    }

    synchronized Object state() {
        Map<String, Integer> sizes = new LinkedHashMap<>();
        files.forEach((k, v) -> sizes.put(k, v.data.length));
        return sizes;
    }

    /** Stores bytes to be served at an address (https://host/path). */
    synchronized void put(String url, String type, byte[] data) {
        files.put(key(url), new Stored(type, data));
    }

    private static String key(String url) {
        return url.replaceFirst("^https?://", "").replaceFirst("[?#].*", "");
    }

    /** Multipart "file" plus expire, bucket, businessId, fileName; answers {resultCode, resultData: address}. */
    private synchronized Reply upload(Req req) {
        Part file = req.files.get("file");
        if (file == null) {
            return Reply.json(Reply.map("resultCode", "FAIL", "resultMsg", "没有上传文件"));
        }
        String name = req.param("fileName") != null ? req.param("fileName") : file.fileName;
        String ext = name.matches(".*\\.[A-Za-z0-9]{1,8}") ? name.substring(name.lastIndexOf('.')) : "";
        String bucket = req.param("bucket") != null ? req.param("bucket") : "files";
        String owner = req.param("businessId") != null ? req.param("businessId").replaceAll("[^A-Za-z0-9_-]", "") : "";
        String url = req.scheme + "://" + req.host + "/" + bucket.replaceAll("[^A-Za-z0-9_-]", "") + "/" + owner + "/"
                + UUID.randomUUID().toString().replace("-", "") + ext;
        files.put(key(url), new Stored(file.type, file.data));
        return Reply.json(Reply.map("resultCode", "SUCCESS", "resultMsg", "上传成功", "resultData", url));
    }

    /** bucket, objectName (the address the upload answered). */
    private synchronized Reply delete(Req req) {
        String name = req.param("objectName");
        boolean gone = name != null && files.remove(key(name)) != null;
        return Reply.json(gone ? Reply.map("resultCode", "SUCCESS", "resultMsg", "删除成功")
                : Reply.map("resultCode", "FAIL", "resultMsg", "文件不存在"));
    }

    private synchronized Reply serve(Req req) {
        Stored f = req.method.equals("GET") ? files.get(req.host + req.path) : null;
        return f == null ? Reply.text(404, "文件不存在") : new Reply(200, f.type, f.data);
    }
}
