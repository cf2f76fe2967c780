/*
 * Shows a dialog with a bold prompt and an icon; touching the icon opens another game's store page
 * through a view intent.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogRecommendation extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View recommendationDialogView = inflater.inflate(R.layout.dialog_recommendation, null);
        builder.setView(recommendationDialogView);

        // The layout must hold both the text view and the icon view; otherwise the lookups return
        // null and the setters below throw.
        TextView tv = (TextView) recommendationDialogView.findViewById(R.id.recommendation_text);

        tv.setPadding(10, 0, 5, 0);
        tv.setText(Html.fromHtml("<b>Tap on icon below to enjoy this exciting game!</b>"));
        ImageView iv = (ImageView) recommendationDialogView.findViewById(R.id.icon);

        // Returning true consumes the touch. The page opens once, on the touch down, rather than
        // on release.
        iv.setOnTouchListener (new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Move and up events skip the if and reach the return, so they are consumed too
                // without opening anything.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.grids")));
                return true;
            }});
        // No buttons are set, and the dialog stays open after the page is launched until it is
        // left with the back key.
        return (builder.create());
    }

}
