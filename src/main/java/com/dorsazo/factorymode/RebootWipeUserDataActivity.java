/*
 * Factory-test screen with one button that opens a confirmation dialog; confirming calls
 * doMasterClear_Reboot and cancelling only dismisses the dialog.
 */
package com.dorsazo.factorymode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class RebootWipeUserDataActivity extends BaseActivity{
    private TextView info;
    /**
     * No-op: this screen ignores background colour updates, and OnActivityAction always returns an
     * empty string.
     */
    @Override
    public void updateBgColor(boolean isopen, int r, int g, int b) {

    }

    @Override
    public String OnActivityAction(int type) {
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reboot_wipe_userdate);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up again on each resume and handed to setInfoView; setContentView in onCreate has
        // already run, so the lookup finds the layout's view.
        info = findViewById(R.id.info);
        setInfoView(info);
    }

    private void init(){
        // Set in onCreate through init, so the listener is attached once per activity instance.
        findViewById(R.id.rebootWipeUserData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();

            }
        });
    }
    /**
     * Builds a new dialog on each click; only the positive button reaches doMasterClear_Reboot,
     * and nothing runs before the user confirms.
     */
    private void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(getResources().getString(R.string.reboot_wipe_userdata))
                .setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doMasterClear_Reboot();
                    }

                })
                .setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
