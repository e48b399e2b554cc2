/*
 * Shows either a tip-management screen or a single tip, chosen by whatHelp, and shows itself at
 * the end of its constructor. Tip visibility is stored in preferences through Util tip booleans
 * keyed by the names in tips_show_names, which read as true when unset. Management mode pairs each
 * checkbox id in tips_show_ids with the name at the same index, preloads checked state and writes
 * every box back on save. Single-tip mode picks a string resource for the name and offers close,
 * hide this tip, or hide all listed tips.
 */
package com.brivetia;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

public class TipsDialog extends Dialog {

	private Context thisContext;
	public static Button 	okButton; 
	public static Button 	cancelButton;
	public static GridView gv_vidutv;
	public static GridView gv_local;
	
    public TipsDialog(Context context, final String whatHelp, int swidth, int sheight)
    {
        super(context, R.style.TipsDialog);

        // Only the exact string "tips_management" selects the management layout; any other value
        // uses the single-tip layout.
        if(whatHelp.equals("tips_management")){
            setContentView(R.layout.tips_management);                   
        }
        else{
            setContentView(R.layout.tips_dialog);           	
        }
        
        thisContext = context;
        
        if(whatHelp.equals("tips_management")){
            for(int i = 0; i < tips_show_ids.length; i++){
            	CheckBox tip_show_cbs  = (CheckBox)findViewById(tips_show_ids[i]);
            	// A box is only ever checked here; a tip stored as false leaves the box in its
            	// layout's initial state.
            	if(Util.getTipBoolean(this.thisContext, tips_show_names[i])){
            		tip_show_cbs.setChecked(true);
            	}
            }
            Button close_tip_dialog  = (Button)findViewById(R.id.tips_management_save_button);
            close_tip_dialog.setOnClickListener(new android.view.View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Writes every listed flag, so checked boxes store true and unchecked boxes
                    // store false.
                    for(int i = 0; i < tips_show_ids.length; i++){
                        CheckBox tip_show_cbs  = (CheckBox)findViewById(tips_show_ids[i]);
                        if(tip_show_cbs.isChecked()){
                            Util.setTipBoolean(thisContext, tips_show_names[i], true);
                        }
                        else
                        {
                            Util.setTipBoolean(thisContext, tips_show_names[i], false);
                        }
            		}
    	            dismiss();
                }
            });
        }
                
        if(!whatHelp.equals("tips_management")){
            TextView tips_text  = (TextView)findViewById(R.id.one_tip_text);
            // A whatHelp matching none of these names leaves the tip text as the layout provides
            // it.
            if(whatHelp.equals("main_menu"))
             	tips_text.setText(thisContext.getResources().getString(R.string.main_menu_tip));
            else if(whatHelp.equals("my_stories"))
	            tips_text.setText(thisContext.getResources().getString(R.string.my_stories_tip));
            else if(whatHelp.equals("load_video")) 
            	tips_text.setText(thisContext.getResources().getString(R.string.load_video_tip));
            else if(whatHelp.equals("video_selected"))
                tips_text.setText(thisContext.getResources().getString(R.string.video_selected_tip));
            else if(whatHelp.equals("add_animation"))
	        	tips_text.setText(thisContext.getResources().getString(R.string.add_animation_tip));
            else if(whatHelp.equals("tmove_start"))
	        	tips_text.setText(thisContext.getResources().getString(R.string.tmove_start_tip));
            
            Button close_tip_dialog  = (Button)findViewById(R.id.close_tip_dialog);
            close_tip_dialog.setOnClickListener(new android.view.View.OnClickListener()
            {
                public void onClick(View view)
                {
    	            dismiss();	
                }
            });
      
            Button hide_tip_button  = (Button)findViewById(R.id.hide_tip);
            hide_tip_button.setOnClickListener(new android.view.View.OnClickListener()
            {
                public void onClick(View view)
                {
                	// Stores false under whatHelp itself, so this works for any name passed in,
                	// even one not in tips_show_names.
                	Util.setTipBoolean(thisContext, whatHelp, false);
    	            dismiss();
                }
            });
                      
            Button hide_all_tips_button  = (Button)findViewById(R.id.hide_all_tips);
            hide_all_tips_button.setOnClickListener(new android.view.View.OnClickListener()
            {
                public void onClick(View view)
                {
            		// Turns off only the six names listed in tips_show_names.
            		for( int i = 0; i < tips_show_names.length; i++){
            			Util.setTipBoolean(thisContext, tips_show_names[i], false);
            		}
    	            dismiss();
                }
            });

        }
        // Callers get a visible dialog from construction and need not call show.
        show();
    }

    /**
     * Parallel to tips_show_names: index i here must be the checkbox for the name at index i
     * there, and both arrays hold six entries.
     */
    public static int[] tips_show_ids = {
		R.id.tips_management_main_menu_show_cb,
		R.id.tips_management_my_stories_show_cb,
		R.id.tips_management_load_video_show_cb,
		R.id.tips_management_video_selected_show_cb,
		R.id.tips_management_add_animation_show_cb,
		R.id.tips_management_tmove_start_show_cb,
    };
    
    public static String[] tips_show_names = {
		"main_menu",
		"my_stories",
		"load_video",
		"video_selected",
		"add_animation",
		"tmove_start"
    };
}
