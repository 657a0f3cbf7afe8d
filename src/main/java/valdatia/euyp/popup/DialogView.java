/*
 * Builds a full-screen translucent overlay that draws a promotion dialog entirely in code: a title
 * bar, the message text from a PromoteInfo, and two buttons. The constructor builds nothing.
 * setInfo stores the info and then rebuilds the whole view tree, so the layout always depends on
 * info being set first. The cancel button finishes the hosting activity. The confirm button opens
 * the info's web URL with a channel query parameter through a VIEW intent, then finishes too. The
 * dialog's side margins depend on orientation.
 */
package valdatia.euyp.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import valdatia.euyp.b.PromoteClient;
import valdatia.euyp.b.PromoteInfo;

public class DialogView extends RelativeLayout {

    private TextView titleView;
    private TextView messageView;
    private LinearLayout buttonLayout;
    private PromoteInfo info;

    public DialogView(Context context) {
        super(context);
        //设置半透明黑色背景
        setBackgroundColor(Color.parseColor("#88000000"));
        //设置全屏布局
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 30 dp at density 2.75 is 82.5,
     * plus 0.5 gives 83.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void buildLayout() {

        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;

        //弹窗最外层布局，决定弹窗的宽度和位置
        LinearLayout infoLayout = new LinearLayout(getContext());
        // Ids come from each object's hash, so they change per instance and cannot be looked up by
        // a fixed constant.
        infoLayout.setId(infoLayout.hashCode());
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        //弹窗的大小和位置布局
        LayoutParams infoLayoutParam = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // In landscape each side margin is a quarter of the width: at 1920x1080 that is 480 px per
        // side, leaving a 960 px dialog. In portrait each side gets a fixed 30 dp.
        if (width > height) {
            infoLayoutParam.leftMargin = infoLayoutParam.rightMargin = width / 4;
        } else {
            infoLayoutParam.leftMargin = infoLayoutParam.rightMargin = dpToPx(getContext(), 30);
        }
        // Centers the dialog both ways within the full-screen overlay.
        infoLayoutParam.addRule(CENTER_IN_PARENT);
        addView(infoLayout, infoLayoutParam);//相对布局的居中

        //内容布局，用来设置上方背景等
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setId(contentLayout.hashCode());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.parseColor("#686a62"));//内容布局的背景色
        contentLayout.setPadding(0, dpToPx(getContext(), 5), 0, dpToPx(getContext(), 20));//内容布局的边距
        infoLayout.addView(contentLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //标题，的外观样式，如颜色等
        titleView = new TextView(getContext());
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The title is a fixed string; only the message comes from the info.
        titleView.setText("提示");
        titleView.setBackgroundColor(Color.parseColor("#4c4e48"));
        titleView.setPadding(dpToPx(getContext(), 13), dpToPx(getContext(), 8), dpToPx(getContext(), 13), dpToPx(getContext(), 8));
        LinearLayout.LayoutParams titleViewLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(titleView, titleViewLayoutParam);

        //信息，的外观样式，如颜色等
        messageView = new TextView(getContext());
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Adds 6 dp of extra space between lines, with the multiplier left at 1.
        messageView.setLineSpacing(dpToPx(getContext(), 6), 1);
        // info must be non-null here; setInfo assigns it before calling buildLayout.
        messageView.setText(info.getPopUpCopywriter());
        messageView.setPadding(dpToPx(getContext(), 13), dpToPx(getContext(), 20), dpToPx(getContext(), 13), 0);
        LinearLayout.LayoutParams messageViewLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(messageView, messageViewLayoutParam);

        buttonLayout = new LinearLayout(getContext());
        buttonLayout.setId(buttonLayout.hashCode());
        // Right gravity pushes both buttons to the right edge of the row.
        buttonLayout.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParam.topMargin = dpToPx(getContext(), 8);
        infoLayout.addView(buttonLayout, buttonLayoutParam);

        //以下为创建按钮的背景样式：填充加描边
        // Fill layer. It is the first layer, so it is drawn under the stroke.
        ShapeDrawable fillShape = new ShapeDrawable();//创建一个外观样式
        fillShape.getPaint().setColor(Color.parseColor("#083f3e"));//这里设置背景颜色
        fillShape.getPaint().setStyle(Paint.Style.FILL);//样式为填充，Paint.Style.STROKE等为其他样式

        ShapeDrawable strokeShape = new ShapeDrawable();//创建一个外观样式
        strokeShape.getPaint().setColor(Color.parseColor("#24d3d0"));//这里设置外围线颜色
        strokeShape.getPaint().setStyle(Paint.Style.STROKE);//样式，这里为空心框的样式

        Drawable[] drawables = new Drawable[2];
        drawables[0] = fillShape;
        drawables[1] = strokeShape;

        Drawable background = new LayerDrawable(drawables);

        //按钮的大小
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(dpToPx(getContext(), 120), dpToPx(getContext(), 40));
        //取消按钮
        TextView cancelButton = new TextView(getContext());
        cancelButton.setTextColor(Color.parseColor("#24d3d0"));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cancelButton.setText("暂不考虑");
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setBackgroundDrawable(background);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        buttonLayout.addView(cancelButton, buttonParam);

        //确定按钮
        TextView confirmButton = new TextView(getContext());
        confirmButton.setTextColor(Color.parseColor("#24d3d0"));
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        confirmButton.setText("前往下载");
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setBackgroundDrawable(background);
        // Both buttons share this params object, so once layout runs this 5 dp left margin applies
        // to the cancel button as well.
        buttonParam.leftMargin = dpToPx(getContext(), 5);
        buttonLayout.addView(confirmButton, buttonParam);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳到url
                if (!TextUtils.isEmpty(info.getWebUrl())) {
                    try {
                        String channelTag = PromoteClient.getChannelTag(getContext());
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        // NEW_TASK opens the target in its own task and also allows starting from
                        // a non-activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The trimmed URL keeps any existing query; channel is appended as one
                        // more parameter carrying the channel tag.
                        Uri.Builder builder = Uri.parse(info.getWebUrl().trim()).buildUpon();
                        builder.appendQueryParameter("channel", channelTag);
                        intent.setData(builder.build());
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                closeActivity();
            }
        });
    }

    /**
     * Finishes only when the view is hosted by an Activity; in any other context a click closes
     * nothing.
     */
    private void closeActivity() {
        Context context = getContext();
        if (context instanceof Activity) {
            //关闭
            ((Activity) context).finish();
        }
    }

    /**
     * removeAllViews makes repeated calls replace the dialog instead of stacking a second copy.
     */
    public void setInfo(PromoteInfo info) {
        this.info = info;
        this.removeAllViews();
        this.buildLayout();
    }


}
