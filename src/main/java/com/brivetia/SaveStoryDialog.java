/*
 * Shows a dialog that lets the user save the current story session, save and then publish it, or
 * leave without saving. The title and description fields start from the session, and their edited
 * text is what saveStory writes. Every button goes through one shared listener. That listener
 * dismisses the dialog, runs the button's action and, when the dialog was built with fromBack set,
 * then finishes the host activity.
 */
package com.brivetia;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetia.component.StoryEditorSession;
import com.brivetia.component.VidUUtils;

public class SaveStoryDialog extends Dialog {
	private Activity activity;
	private StoryEditorSession session;
	private TextView dte_title;
	private TextView dte_desc;
	/**
	 * When true, the cancel button becomes a discard option, and every button press ends the host
	 * activity after its action has run.
	 */
	private boolean fromBack;
	/**
	 * Passed unchanged to the publish call.
	 */
	private boolean vidu_no_watermark;
	
	public SaveStoryDialog(Activity activity, StoryEditorSession session, boolean fromBack, boolean vidu_no_watermark) {
		super(activity, R.style.AppTheme);
		Log.d("SC", "in const of SaveStoryDialog with fromBack = " + fromBack);
		this.activity = activity;
		this.session = session;
		this.fromBack = fromBack;
		this.vidu_no_watermark = vidu_no_watermark;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SC", "In SaveStoryDialog activity on create");

        setContentView(R.layout.vidu_save_story);

        dte_title = (TextView) findViewById(R.id.vidu_story_title);
        dte_title.setText(session.getStoryName());
        dte_desc = (TextView) findViewById(R.id.vidu_story_description);
        dte_desc.setText(session.getStoryDescription());

        // Builds a three-line hint: the publish line, the draft line, then a discard line when
        // fromBack is true or a cancel line otherwise.
        String hint = getContext().getString(R.string.vidu_save_story_save_and_publish_hint) + "\n" +
        		getContext().getString(R.string.vidu_save_story_save_draft_hint) + "\n" +
        		(fromBack ? getContext().getString(R.string.vidu_save_story_discard_changes_hint) : getContext().getString(R.string.vidu_save_story_cancel_hint));
        ((TextView)findViewById(R.id.vidu_hint)).setText(hint);

        Button saveAndPublishButton = (Button) findViewById(R.id.vidu_save_and_publish_story_button);
        saveAndPublishButton.setOnClickListener(new SaveStoryDialogOnClickListener(new Runnable() {
			public void run() {
				saveStory();
				// Finishes here only when publishing reports success and fromBack is false; with
				// fromBack true the shared listener finishes the activity right after this
				// runnable returns.
				if (VidUUtils.publishStory(activity, session, vidu_no_watermark) && !fromBack) {
					activity.finish();
				}
			}
			}));

        Button saveButton = (Button) findViewById(R.id.vidu_save_story_button);
        saveButton.setOnClickListener(new SaveStoryDialogOnClickListener(new Runnable() {
			public void run() {
				Log.d("SC", "Saved by pressing save!");
				saveStory();
			}		
			}));

        Button cancelButton = (Button) findViewById(R.id.vidu_cancel_button);
        if (fromBack) cancelButton.setText("Discard Changes");
        cancelButton.setOnClickListener(new SaveStoryDialogOnClickListener(new Runnable() {
			public void run() {
				// Cancel writes nothing; it only shows a short toast.
				Toast.makeText(getContext(), getContext().getString(R.string.vidu_save_story_not_saved), Toast.LENGTH_SHORT).show();
			}
			}));
	}

	/**
	 * Sets the static reload flag in VidUMyStories, writes the story from the dialog's current
	 * title and description text plus MainPanel1's static params and sprites, then clears
	 * MainPanel1.save_required.
	 */
	protected void saveStory() {
		VidUMyStories.NeedReloadFlag = true;
		VidUUtils.saveXMLforStory(dte_title.getText().toString(),
		          dte_desc.getText().toString(), session, getContext(),
		          true, MainPanel1.params, MainPanel1.sprites, false);
		MainPanel1.save_required = false;
	}

	class SaveStoryDialogOnClickListener implements View.OnClickListener
    {
		private Runnable runnable;

        public SaveStoryDialogOnClickListener(Runnable runnable) {
			this.runnable = runnable;
		}
        
        /**
         * The dialog is dismissed before the action runs, and the fromBack finish happens only
         * after the action returns without throwing.
         */
        public void onClick(View v) {
        	dismiss();
        	runnable.run();
        	if (fromBack) {
        		Log.d("SC", "Finishing SaveStoryDialog...");
        		activity.finish();
        	}
        }
    }
}
