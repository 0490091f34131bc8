/*
 * A menu screen whose buttons open policy and agreement pages. aq1 opens AnQuanSetActivity; every
 * other handler starts QuickLoanActivity with Source "url", a page address and a title. aq2, aq5
 * and aq6 pick the address by the running application's package name and fall back to a default
 * when no case matches. aq3, aq4 and aq7 always open one fixed page.
 */
package com.caldalor.zbj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.caldalor.zbj.R;

public class AnQuanActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anquan);
    }

    public void back(View view) {
        finish();
    }

    /**
     * Public handlers taking a View have the shape layout onClick attributes require; none of them
     * keeps any state.
     */
    public void aq1(View view) {
        Intent intent = new Intent();
        intent.setClass(this,AnQuanSetActivity.class);
        startActivity(intent);
    }
    /**
     * Opens the privacy policy page for the running package. It is the only handler that also
     * passes btn=true to QuickLoanActivity.
     */
    public void aq2(View view) {
        String pkName=getApplication().getPackageName();

        Intent intent = new Intent();
        intent.setClass(this, QuickLoanActivity.class);
        intent.putExtra("Source", "url");
        intent.putExtra("btn", true);
        // Eleven package names have cases here. An unknown package gets the default, which is the
        // same page the huibo case uses.
        switch (pkName){
            case "com.yl.dmzb":
              intent.putExtra("url", "https://www.policies.example/policy/mjzb.html");
              break;
            case "com.yl.izb":
                intent.putExtra("url", "https://www.policies.example/policy/i直播app隐私政策.html");
                break;
            case "com.yl.yysaizb":
                intent.putExtra("url", "https://www.policies.example/policy/优颜素Ai智播APP隐私政策.html");
                break;
            case "com.yl.jajfyszc":
                intent.putExtra("url", "https://www.policies.example/policy/jajfyszc.html");
                break;
            case "com.yl.jinjiujiu":
                intent.putExtra("url", "https://www.policies.example/policy/jjjyszc.html");
                break;
            case "com.yl.qingcheng":
                intent.putExtra("url", "https://www.policies.example/policy/轻乘支付隐私政策.html");
                break;
            case "com.yl.jyzbyszc":
                intent.putExtra("url", "https://www.policies.example/policy/jyzbyszc.html");
                break;
            case "com.yl.xinghuo":
                intent.putExtra("url", "https://www.policies.example/policy/星火app隐私政策.html");
                break;
            case "com.yl.yilinqubo":
                intent.putExtra("url", "https://www.policies.example/policy/ylqbyszc.html");
                break;
            case "com.yl.huibo":
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手隐私政策.html");
                break;
            case "com.yl.hengkazb":
                intent.putExtra("url", "https://www.policies.example/policy/hc_index.html");
                break;
            default:
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手隐私政策.html");
        }

        // The title is the same for every package; only the address varies.
        intent.putExtra("title", "隐私政策");
        startActivity(intent);
    }
    /**
     * Fixed page with no package switch, so every build opens the same privacy summary.
     */
    public void aq3(View view) {
        Intent intent = new Intent();
        intent.setClass(this, QuickLoanActivity.class);
        intent.putExtra("Source", "url");
        intent.putExtra("url", "https://www.policies.example/policy/收单宝隐私政策摘要.html");
        intent.putExtra("title", "隐私政策摘要");

        startActivity(intent);
    }

    public void aq4(View view) {
        Intent intent = new Intent();
        intent.setClass(this, QuickLoanActivity.class);
        intent.putExtra("Source", "url");
        intent.putExtra("url", "https://www.policies.example/policy/收单宝接入第三方SDK目录.html");
        intent.putExtra("title", "第三方SDK列表");
        startActivity(intent);
    }
    /**
     * Opens the user agreement. dmzb, yysaizb and hengkazb get their own pages, while the
     * remaining cases and the default share one agreement page.
     */
    public void aq5(View view) {
        String pkName=getApplication().getPackageName();
        Intent intent = new Intent();
        intent.setClass(this, QuickLoanActivity.class);
        intent.putExtra("Source", "url");

        switch (pkName){
            case "com.yl.dmzb":
                intent.putExtra("url", "https://www.policies.example/policy/mjzb.html");
                break;
            case "com.yl.yysaizb":
                intent.putExtra("url", "https://www.policies.example/policy/优颜素Ai智播APP隐私政策.html");

                break;
            case "com.yl.jajfyszc":
                intent.putExtra("url", "https://www.policies.example/policy/用户协议.html");
                break;
            case "com.yl.jyzbyszc":
                intent.putExtra("url", "https://www.policies.example/policy/用户协议.html");
                break;
            case "com.yl.xinghuo":
                intent.putExtra("url", "https://www.policies.example/policy/用户协议.html");
                break;
            case "com.yl.yilinqubo":
                intent.putExtra("url", "https://www.policies.example/policy/用户协议.html");
                break;
            case "com.yl.huibo":
                intent.putExtra("url", "https://www.policies.example/policy/用户协议.html");
                break;
            case "com.yl.hengkazb":
                intent.putExtra("url", "https://www.policies.example/policy/hc_index.html");
                break;
            default:
                intent.putExtra("url", "https://www.policies.example/policy/用户协议.html");
        }

        // The title text is fixed, whatever page the switch chose.
        intent.putExtra("title", "收单宝用户协议");

        startActivity(intent);
    }
    /**
     * Opens the app permission notes. Only yysaizb gets a different page; every other case and the
     * default send the same address.
     */
    public void aq6(View view) {
        String pkName=getApplication().getPackageName();
        Intent intent = new Intent();
        intent.setClass(this, QuickLoanActivity.class);
        intent.putExtra("Source", "url");
        switch (pkName){
            case "com.yl.dmzb":
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手应用权限说明.html");
                break;
            case "com.yl.yysaizb":
                intent.putExtra("url", "https://www.policies.example/policy/优颜素Ai智播应用权限说明.html");
                break;
            case "com.yl.jajfyszc":
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手应用权限说明.html");
                break;
            case "com.yl.jyzbyszc":
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手应用权限说明.html");
                break;
            case "com.yl.xinghuo":
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手应用权限说明.html");
                break;
            case "com.yl.yilinqubo":
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手应用权限说明.html");
                break;
            case "com.yl.huibo":
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手应用权限说明.html");
                break;
            case "com.yl.hengkazb":
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手应用权限说明.html");
                break;
            default:
                intent.putExtra("url", "https://www.policies.example/policy/来上团直播助手应用权限说明.html");
        }

        intent.putExtra("title", "应用权限说明");
        startActivity(intent);

    }
    /**
     * Fixed page listing the personal information collected, the same for every package.
     */
    public void aq7(View view){
        Intent intent = new Intent();
        intent.setClass(this, QuickLoanActivity.class);
        intent.putExtra("Source", "url");
        intent.putExtra("url", "https://www.policies.example/policy/个人信息清单明细.html");
        intent.putExtra("title", "个人信息收集清单");
        startActivity(intent);

    }
}
