/*
 * Dialog that lists app and device details: version, client id, IMEI, line number, OS version and
 * a support link. The constructor builds and shows the dialog at once. Creating the adapter fills
 * mVector through getData, and getView renders one row per entry. The support row opens a browser,
 * and touching the cancel button dismisses.
 */
package com.syrerel.rice;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * 关于对话框
 *
 */
public class About extends Dialog {
    /**
     * Must be an Explorer activity, because getData casts it to read the app field.
     */
    private Context context = null;
    /**
     * Filled once when the adapter is constructed. A second adapter on the same dialog would
     * append duplicate rows.
     */
    private Vector<DataSet> mVector = new Vector<DataSet>();

    public About(Context ctx) {
        super(ctx, R.style.aboutdialog);
        context = ctx;
        buildWindow();
    }

    /**
     * No reference is returned because the constructor already shows the dialog.
     */
    public static void showAbout(Context ctx) {
        new About(ctx);
    }

    private void buildWindow() {
        // The window feature must be requested before setContentView below.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setCancelable(true);
        LayoutInflater li = LayoutInflater.from(context);

        View mView = li.inflate(R.layout.about, null);

        RelativeLayout layout1 = (RelativeLayout) mView.findViewById(R.id.aboutDialog);
        // The panel is sized from AdmsApp's stored screen size: a 1080×1920 screen gives 972×1344
        // px.
        layout1.getLayoutParams().width = (int) (AdmsApp.SCREEN_WIDTH * 0.9);
        layout1.getLayoutParams().height = (int) (AdmsApp.SCREEN_HEIGHT * 0.7);

        ListView mLv = (ListView) mView.findViewById(R.id.aboutItem);
        mLv.setAdapter(new aboutAdapter());

        this.setContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.show();

        Button mBt = (Button) mView.findViewById(R.id.aboutQx);
        // The listener runs on the first touch event of any kind, so the dialog closes on press
        // rather than release. Returning false leaves the event to the button as well.
        mBt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {
                dismiss();
                return false;
            }
        });
    }

    private void getData() {

        AdmsApp app = ((Explorer) context).app;
        // The version cell shows AdmsApp.VERSION and the manifest versionName on two lines.
        String ver = AdmsApp.VERSION + "\n" + app.getManifest("package.versionName");
        String usr = app.getClientId();
        String memi = AdmsApp.getIMEI(context);

        mVector.add(new DataSet("版本编号", ver));
        mVector.add(new DataSet("客户编号", usr));
        mVector.add(new DataSet("IMEI", memi));
        mVector.add(new DataSet("本机号码", AdmsApp.getLineNumber(context)));
        mVector.add(new DataSet("OS版本", getVersion()));
        // The support cell's second line is the same URL string that the click handler in getView
        // opens.
        mVector.add(new DataSet("技术支持", context.getString(R.string.app_about_org) + "\n" + context.getString(R.string.app_about_http)));
    }

    /**
     * 获取Android系统版本号
     */
    private String getVersion() {
        // Maps the SDK level to a version label. Levels 11 to 13 compute "3." + (level − 11), so
        // 12 gives "3.1", and 16 gives "4.1". Any unlisted level falls back to the number itself,
        // so 21 gives "21".
        int os = Build.VERSION.SDK_INT;
        String version = "";
        switch (os) {
            case 99:
                version = "3.1";
                break;
            case 98:
                version = "3.0";
                break;
            case 100:
                version = "3.2";
                break;
            case 97:
                version = "2.3.3";
                break;
            case 9:
                version = "2.3";
                break;
            case 8:
                version = "2.2";
                break;
            case 7:
                version = "2.1";
                break;
            case 6:
                version = "2.0.1";
                break;
            case 5:
                version = "2.0";
                break;
            case 4:
                version = "1.6";
                break;
            case 10:
                version = "2.3.4";
                break;
            case 11:
            case 12:
            case 13:
                version = "3." + (os - 11);
                break;
            case 14:
            case 15:
                version = "4.0";
                break;
            case 16:
                version = "4.1";
                break;
            default:
                version = "" + os;
                break;

        }
        return version + "";
    }


    private class aboutAdapter extends BaseAdapter {

        public aboutAdapter() {
            getData();
        }

        /**
         * Row count comes from mVector. getItem and getItemId return fixed placeholders, so
         * callers cannot look rows up through them.
         */
        public int getCount() {
            return mVector.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * convertView is ignored, so a new row view is inflated on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater ll = LayoutInflater.from(context);
            View view = ll.inflate(R.layout.adms_list_item_simple, null);

            String title = mVector.get(position).title;
            TextView mTi = (TextView) view.findViewById(R.id.itemTitle);
            mTi.setText(title);
            TextView tTx = (TextView) view.findViewById(R.id.itemText);
            tTx.setText(mVector.get(position).caption);
            // The click handler is attached by matching the title text, so renaming that title in
            // getData would silently remove the link.
            if (title.equals("技术支持")) {
                tTx.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String url = context.getString(R.string.app_about_http);
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(it);
                        dismiss();
                    }
                });
            }
            return view;
        }

    }

    private class DataSet {
        public String title = "";
        public String caption = "";

        public DataSet(String title, String caption) {
            this.title = title;
            this.caption = caption;
        }
    }

}
