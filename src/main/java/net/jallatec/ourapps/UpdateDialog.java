/*
 * Builds and shows a full-screen update prompt over an activity. The prompt is a rounded card
 * holding an install ring with the app icon, a title, the app name, version and size chips, an
 * optional message, up to five notes and two actions. The forced flag changes the colours and
 * texts, and also the behaviour: the dialog cannot be cancelled, the update action leaves it open,
 * and the second action closes every activity in the task. After show(), the card, icon and title
 * animate in, and a pulse on the update button starts later and is cancelled on dismiss. The
 * static helpers build the text rows and chips that make up the card.
 */
package net.jallatec.ourapps;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public final class UpdateDialog {
    /**
     * ARGB colours for the gold accents, the main text and the muted second action; chip() and
     * text() callers reuse them.
     */
    static final int GOLD = 0xFFE9C55A, TEXT = 0xFFF6F3EC, MUTED = 0xFFB9CBBF;
    private UpdateDialog() {}

    /**
     * Every size is a dp value multiplied by the screen density d. Both callbacks may be null. The
     * returned dialog is already showing. When forced, no action dismisses it, so only the caller
     * can.
     */
    public static Dialog show(Activity activity, String fromVersion, String toVersion, long apkSizeBytes, List<String> notes, boolean forced, String message, Runnable onUpdate, Runnable onLater) {
        float d = activity.getResources().getDisplayMetrics().density;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When forced, the back key does nothing. Touches outside the card never cancel, forced or
        // not.
        dialog.setCancelable(!forced);dialog.setCanceledOnTouchOutside(false);
        FrameLayout root = new FrameLayout(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);card.setGravity(Gravity.CENTER_HORIZONTAL);card.setPadding((int)(22*d),(int)(14*d),(int)(22*d),(int)(18*d));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, forced?new int[]{0xFF3B1414,0xFF1F0B0B,0xFF120606}:new int[]{0xFF14432F,0xFF0B2A1C,0xFF061810});
        bg.setCornerRadius(28*d);bg.setStroke((int)(1.5f*d),forced?0x99F87171:0x99E9C55A);card.setBackground(bg);card.setElevation(18*d);
        // The card is 380dp wide unless the screen leaves less than 18dp on each side. At density
        // 2 and 720px wide, 720-72=648 is below 760, so the card is 648px.
        int cardW=(int)Math.min(activity.getResources().getDisplayMetrics().widthPixels-36*d,380*d);
        root.addView(card,new FrameLayout.LayoutParams(cardW,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
        FrameLayout ringArea=new FrameLayout(activity);
        InstallRingView ring=new InstallRingView(activity);ring.setProgress(-1f);ring.setLabel("");
        ringArea.addView(ring,new FrameLayout.LayoutParams((int)(150*d),(int)(150*d),Gravity.CENTER));
        ImageView icon=new ImageView(activity);icon.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
        GradientDrawable ib=new GradientDrawable();ib.setShape(GradientDrawable.OVAL);ib.setColor(0xFF0B2A1C);ib.setStroke((int)(2*d),GOLD);icon.setBackground(ib);icon.setPadding((int)(4*d),(int)(4*d),(int)(4*d),(int)(4*d));
        // The icon sits in the bottom-right corner of the 170x160dp area and overlaps the 150dp
        // ring centred behind it. It is added after the ring, so it draws on top.
        FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams((int)(52*d),(int)(52*d),Gravity.BOTTOM|Gravity.END);ip.setMargins(0,0,(int)(6*d),(int)(4*d));ringArea.addView(icon,ip);
        card.addView(ringArea,new LinearLayout.LayoutParams((int)(170*d),(int)(160*d)));
        TextView title=text(activity,card,forced?"⚠️ আপডেট আবশ্যক":"🎉 নতুন আপডেট এসেছে",21,forced?0xFFFCA5A5:GOLD,true);title.setGravity(Gravity.CENTER);
        TextView name=text(activity,card,String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager())),15,TEXT,true);name.setGravity(Gravity.CENTER);name.setPadding(0,(int)(2*d),0,(int)(10*d));
        // The size is in binary megabytes with one decimal; 15728640 bytes gives "15.0 MB".
        // Locale.US forces a '.' before bengaliDigits() swaps the digits. The size chip is left out
        // when the size is 0 or below.
        LinearLayout chips=new LinearLayout(activity);chips.setGravity(Gravity.CENTER);chip(activity,chips,bengaliDigits(fromVersion)+"  →  "+bengaliDigits(toVersion),d,true);if(apkSizeBytes>0)chip(activity,chips,bengaliDigits(String.format(Locale.US,"%.1f MB",apkSizeBytes/(1024.0*1024.0))),d,false);card.addView(chips);
        // A null or blank message adds no line.
        if(message!=null&&!message.trim().isEmpty()){TextView msg=text(activity,card,message.trim(),14,TEXT,false);msg.setGravity(Gravity.CENTER);msg.setPadding(0,(int)(12*d),0,0);}
        // Only the first five notes are shown: with eight notes, mx is 5. A null or empty list
        // adds no box at all.
        if(notes!=null&&!notes.isEmpty()){LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);GradientDrawable bb=new GradientDrawable();bb.setCornerRadius(16*d);bb.setColor(0x22FFFFFF);box.setBackground(bb);int p=(int)(12*d);box.setPadding(p,(int)(10*d),p,(int)(10*d));text(activity,box,"✨ কী নতুন",13.5f,GOLD,true);int mx=Math.min(5,notes.size());for(int i=0;i<mx;i++){TextView nt=text(activity,box,"•  "+notes.get(i),13.5f,TEXT,false);nt.setPadding(0,(int)(4*d),0,0);}LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);bp.topMargin=(int)(14*d);card.addView(box,bp);}
        TextView sub=text(activity,card,"🔒 আপনার তথ্য ও সেটিংস সব ঠিক থাকবে",12.5f,0xFF9EE6C2,false);sub.setGravity(Gravity.CENTER);sub.setPadding(0,(int)(12*d),0,(int)(4*d));
        TextView update=new TextView(activity);update.setText("⬆  এখনই আপডেট করুন");update.setGravity(Gravity.CENTER);update.setTextSize(16.5f);update.setTypeface(Typeface.DEFAULT,Typeface.BOLD);update.setTextColor(0xFF0B2A1C);
        GradientDrawable ub=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFFFFE08A,0xFFD4AF37,0xFFB8892B});ub.setCornerRadius(28*d);update.setBackground(ub);
        LinearLayout.LayoutParams up=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(52*d));up.topMargin=(int)(12*d);card.addView(update,up);
        // The second action's text and meaning depend on forced, as handled in its click listener
        // below.
        TextView later=text(activity,card,forced?"অ্যাপ বন্ধ করুন":"পরে করব",14,MUTED,false);later.setGravity(Gravity.CENTER);later.setPadding(0,(int)(12*d),0,(int)(2*d));
        ObjectAnimator pulse=ObjectAnimator.ofPropertyValuesHolder(update,PropertyValuesHolder.ofFloat(View.SCALE_X,1f,1.04f),PropertyValuesHolder.ofFloat(View.SCALE_Y,1f,1.04f));
        pulse.setDuration(850);pulse.setRepeatCount(ObjectAnimator.INFINITE);pulse.setRepeatMode(ObjectAnimator.REVERSE);
        // When forced, the dialog stays open after the tap, so onUpdate runs while the prompt
        // still covers the app.
        update.setOnClickListener(v->{if(!forced)dialog.dismiss();if(onUpdate!=null)onUpdate.run();});
        // When forced, finishAffinity() closes this activity and those below it in the task, and
        // onLater is not run. Otherwise dismiss() does not fire the cancel listener, so onLater
        // runs exactly once.
        later.setOnClickListener(v->{if(forced){activity.finishAffinity();return;}dialog.dismiss();if(onLater!=null)onLater.run();});
        // Reached only by a cancel, which here means the back key in the non-forced case.
        dialog.setOnCancelListener(d1->{if(onLater!=null)onLater.run();});
        // The pulse repeats forever, so the set that starts it must be stopped here or the pulse
        // can still start, or keep running, after the dialog is gone.
        AnimatorSet pulseSet=new AnimatorSet();
        dialog.setOnDismissListener(d2->pulseSet.cancel());
        // The transparent, full-screen window lets the 72% dim show around the card, which root
        // centres.
        dialog.setContentView(root);Window w=dialog.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);w.setDimAmount(0.72f);}
        dialog.show();
        // The start values are set after show(), so the card appears 90dp lower, slightly shrunk
        // and invisible, then overshoots into place.
        card.setAlpha(0f);card.setTranslationY(90*d);card.setScaleX(0.92f);card.setScaleY(0.92f);
        card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(520).setInterpolator(new OvershootInterpolator(1.1f)).start();
        icon.setScaleX(0f);icon.setScaleY(0f);icon.animate().scaleX(1f).scaleY(1f).setStartDelay(320).setDuration(420).setInterpolator(new OvershootInterpolator(2f)).start();
        title.setAlpha(0f);title.setTranslationY(14*d);title.animate().alpha(1f).translationY(0f).setStartDelay(220).setDuration(380).setInterpolator(new DecelerateInterpolator()).start();
        // The 700ms delay lets the 520ms card entrance finish before the button starts pulsing
        // between 100% and 104% scale.
        pulseSet.setStartDelay(700);pulseSet.play(pulse);pulseSet.start();
        return dialog;
    }
    /**
     * Gold chips get a gold gradient with dark text; other chips get a translucent fill with an
     * outline about 1dp wide. The 50dp corner radius exceeds half the chip height, which gives
     * fully rounded ends.
     */
    private static void chip(Activity a,LinearLayout row,String v,float d,boolean gold){TextView c=new TextView(a);c.setText(v);c.setTextSize(13.5f);c.setTypeface(Typeface.DEFAULT,Typeface.BOLD);c.setTextColor(gold?0xFF0B2A1C:TEXT);GradientDrawable b;if(gold)b=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFFFFE08A,0xFFD4AF37});else{b=new GradientDrawable();b.setColor(0x26FFFFFF);b.setStroke((int)d,0x44FFFFFF);}b.setCornerRadius(50*d);c.setBackground(b);int ph=(int)(12*d),pv=(int)(5*d);c.setPadding(ph,pv,ph,pv);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);int m=(int)(4*d);p.setMargins(m,0,m,0);row.addView(c,p);}
    /**
     * Adds a full-width row to p and returns it so callers can set gravity and padding. Centring
     * text works because the row spans the whole parent.
     */
    static TextView text(Activity a,LinearLayout p,String v,float sp,int c,boolean b){TextView t=new TextView(a);t.setText(v);t.setTextSize(sp);t.setTextColor(c);if(b)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);p.addView(t,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return t;}
    // Replaces ASCII digits with Bengali digits.
    static String bengaliDigits(String in){if(in==null)return"";StringBuilder s=new StringBuilder();for(char c:in.toCharArray())s.append(c>='0'&&c<='9'?(char)(c+2486):c);return s.toString();}
}
