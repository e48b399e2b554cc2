/*
 * Runs the story editor screen. onCreate reads intent extras and either starts a new
 * StoryEditorSession or opens one from an assets path, then wires the control buttons. Most
 * buttons do not act directly: they write a request into the shared static vidu_state, and some
 * first copy the old value into vidu_previous_state. Sprites and their settings sit in
 * MainPanel1.sprites and MainPanel1.params, which are read side by side by index. launchTabs opens
 * the animation picker, which adds text titles or packaged animations to those lists.
 * onActivityResult puts a picked or recorded video into the session, and the options menu and the
 * back key lead to saving through SaveStoryDialog.
 */
package com.brivetia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetia.billing.VidUBilling;
import com.brivetia.component.AniParams;
import com.brivetia.component.Animation;
import com.brivetia.component.StoryEditorSession;
import com.brivetia.component.VidUState;
import com.brivetia.component.VidUUtils;
import com.brivetia.packages.OneAniTextAndImageAdapterLocalGallery;
import com.brivetia.packages.OneAniTextAndImageAdapterLocalOnePackage;
import com.brivetia.textanimation.CustomAnimationDialog;
import com.brivetia.textanimation.TextAnimationData;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Much of the screen's state is kept in public static fields, so the dialog and listener code can
 * reach the current session, context and widgets without holding an activity reference; each
 * onCreate overwrites them.
 */
@SuppressLint("DefaultLocale")
public class VidUActivity extends Activity
{
	/**
	 * Request code for editing a text animation; onActivityResult tests the literal codes 1 and 2
	 * and the purchase flow's code instead.
	 */
	static final int EDIT_TEXT_ANIMATION_REQUEST_CODE = 2;
	/**
	 * Billing helper created in onCreate. It supplies the user quota for the video length check,
	 * the no-watermark flag for saving and the purchase result handler, and it is released in
	 * onDestroy.
	 */
	private VidUBilling vb;

	/**
	 * Replaced on every onCreate: a new story gets fresh asset and XML paths, and an existing one
	 * is opened from the assetspath extra.
	 */
	public static StoryEditorSession session;

	/**
	 * Pending request set by the buttons. The hide, fast-back, fast-forward and time-move paths
	 * first copy the current value into vidu_previous_state; play/pause and the restart branch
	 * overwrite it without saving the old value.
	 */
	public static VidUState vidu_state;
	public static VidUState vidu_previous_state;

	public static Button           fb_button, ff_button, play_pause_button, menu_launch_button, reload_tmove_button;
	public static Button           hide_button, animation_launch_button;
	public static TextView         selected_vid_text;
	public static LinearLayout     bos;

	/**
	 * Set to true when a video path is assigned or an existing story is opened; nothing in this
	 * class sets it back to false.
	 */
	public static boolean new_path=false;
	/**
	 * Display size in pixels read in onCreate; launchTabs passes it to CustomAnimationDialog.
	 */
	static int swidth, sheight;
	public static GridView gridview1;

	/**
	 * Passed as the first two arguments of setLocStart for every title and animation added in
	 * launchTabs, so each new item starts at the same place.
	 */
	public static int newXPercent = 15, newYPercent = 15;

	/**
	 * Read by the OK handler in launchTabs: its trimmed text decides between editing, deleting and
	 * adding a title.
	 */
	public static TextAnimationData tad1;
	public static Bitmap text_animation_bitmap;
	public static AniParams title_ap;
	public static Bitmap title_bitmap;
	
	public static Context context;

	public static boolean load_video_tip_showing = false;
	/**
	 * When true, the right-hand button strip is hidden and the back key never offers to save.
	 */
	public static boolean player_only;

	/**
	 * Shared vector of Animation objects; nothing in this class reads or changes it.
	 */
	public static Vector<Animation> animations = new Vector<Animation>();
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {	
		// Set before anything else, so the static helpers and listeners that use context see this
		// instance.
		context = this;
		
		vb = new VidUBilling(this);
		
		// The hardware volume keys then change media playback volume instead of ringer volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		super.onCreate(savedInstanceState);
        
		Bundle b = getIntent().getExtras();
        // getExtras must not be null here. A missing newstory key reads as 0, which takes the
        // branch that opens an existing story.
        int newstory = b.getInt("newstory");

        // These lists are static and would otherwise keep the sprites of an earlier editor
        // instance, so both are emptied before anything is loaded.
        MainPanel1.sprites.clear();
		MainPanel1.params.clear();

        if (newstory == 1)
        {
        	player_only  = false;
			session = new StoryEditorSession(context);
			session.setNewAssetsPath();
			session.setNewXmlPath();
			vidu_state = VidUState.LOAD_MOVIE;
        }
        else
        {
        	String assetspath = b.getString("assetspath");        
        	int playeronly = b.getInt("playeronly");                
        	if (playeronly == 1)
        		player_only  = true;
        	else
        		player_only  = false;

        	// Any value other than 1, including a missing key, opens the story as itself rather
        	// than as a new copy.
        	int edit_as_new = b.getInt("edit_as_new");
        	if (edit_as_new == 1)
        	{
        		session = new StoryEditorSession(context, assetspath, true);
        	} else
        	{
        		session = new StoryEditorSession(context, assetspath, false);
        	}

        	new_path=true;
        }         
                
        // Rebuilds the catalogue of downloaded animations from the package folders before the
        // layout is shown.
        VidUUtils.populateDownloadedAnimationsFromJSONFilesInsidePackagesFolders(context);
        
        setContentView(R.layout.vidu_story_editor);
        
        selected_vid_text = (TextView) findViewById(R.id.selected_vid_text);        

        bos = (LinearLayout) findViewById(R.id.buttons_on_right);
       
        if (player_only)
        {
        	bos.setVisibility(View.GONE);
        }
        else
        {
        	bos.setVisibility(View.VISIBLE);
        }

        // A new story hides the button strip even when player_only is false, overriding the choice
        // above, and resets the load-video tip flag.
        if (newstory == 1)
        {
        	bos.setVisibility(View.GONE);
        	load_video_tip_showing = false;
        }

        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        
        reload_tmove_button = (Button) findViewById(R.id.reload_tmove_button);
        reload_tmove_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	// Enters time move mode for a touched sprite, otherwise restarts
            	boolean touched_t_moved = false;
            	// Every sprite is checked. If several touched sprites qualify, the switch runs
            	// once for each, so on the second pass TMOVE itself is copied into
            	// vidu_previous_state.
            	for (int sn=0; sn<MainPanel1.sprites.size(); sn++)
            	{
           			if (MainPanel1.sprites.get(sn).isTouched())
            		{	
           				// Only sprites whose end time-move value is -1 qualify. If no touched
           				// sprite qualifies, the flag stays false and the button asks for RESTART.
           				if (MainPanel1.params.get(sn).getEndTMoveTime() == -1)
           				{
           					vidu_previous_state = vidu_state;
           	            	vidu_state = VidUState.TMOVE;
           	            	touched_t_moved = true;
           	            	
           	            	if (Util.getTipBoolean(context, "tmove_start"))
           	            	{
           	            		new TipsDialog(context, "tmove_start", -1, -1);
           	            	}
           				}
            		}
            	}
            	if (!touched_t_moved)
        			vidu_state = VidUState.RESTART;
            }
        });
        
        hide_button = (Button) findViewById(R.id.hide_endtmove_button);
        hide_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	vidu_previous_state = vidu_state;
            	vidu_state = VidUState.HIDE;
            }
        });
        
        fb_button = (Button) findViewById(R.id.fb_button);
        fb_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	vidu_previous_state = vidu_state;
            	// In time-move mode this same button asks for END_TMOVE instead of FB; either way
            	// the old state is kept first.
            	if (!MainPanel1.tmove_mode)
            		vidu_state = VidUState.FB;
            	else
            		vidu_state = VidUState.END_TMOVE;            	
            }
        });

        play_pause_button = (Button) findViewById(R.id.play_pause_button);

        play_pause_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	// Unlike the other buttons, this one leaves vidu_previous_state unchanged.
            	vidu_state = VidUState.PLAY_PAUSE;
            }
        });
        
        ff_button = (Button) findViewById(R.id.ff_button);
        ff_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	vidu_previous_state = vidu_state;
            	vidu_state = VidUState.FF;
            }
        });
        
        animation_launch_button = (Button) findViewById(R.id.animation_launch_button);
        animation_launch_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {

            	// Adding animations needs a selected video and a paused player. Each failed check
            	// shows its own toast and stops there.
            	if (session.getVideoFileName() == "")
        		{
        			Toast toast = Toast.makeText(context, getResources().getString(R.string.no_vid_selected_text), Toast.LENGTH_LONG);        
        			toast.show();
        		}
            	else if (!MainPanel1.paused)
        		{
        			Toast toast = Toast.makeText(context, getResources().getString(R.string.pause_first_text), Toast.LENGTH_LONG);        
        			toast.show();
        		}
            	else
            	{
            		// Make sure all TMoves are unTMoved
            		for (int ktm=0;ktm<MainPanel1.sprites.size(); ktm++)
            			MainPanel1.params.get(ktm).UnTMove();
            		MainPanel1.tmove_mode = false;
            		// A null argument makes launchTabs show the local gallery tab as well as the
            		// text tab.
            		launchTabs(null);
            	}
            }
        });

        menu_launch_button = (Button) findViewById(R.id.menu_launch_button);
        menu_launch_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	openOptionsMenu();
            }
        });

    }

	/**
	 * Returns the billing helper created in onCreate; it is null until onCreate has run.
	 */
	public VidUBilling getVidUBilling() {
		return vb;
	}
    
    /**
     * Builds and shows CustomAnimationDialog, then attaches its handlers. OK edits, deletes or
     * adds a text title from tad1. Cancel only dismisses. A tap in the gallery either opens a
     * package's animation list or adds the tapped animation at the paused time.
     */
    protected static void launchTabs(final TextAnimationData tad)
    {
    	boolean showLocal, showTextAnimation, showVidUTV;
    	int TABNo;
        showVidUTV = false;
        TABNo = 0;
        showLocal = false;
        
        // With tad given, only the text animation tab is shown; without it the local gallery tab
        // is shown too. TABNo is always 0 and the VidU TV tab is always off.
        if (tad!=null)
        {
        	showTextAnimation = true;
        }
        else
        {
        	showLocal = true;
        	showTextAnimation = true;
        }

    	final CustomAnimationDialog dialog = new CustomAnimationDialog(context, swidth, sheight, tad, TABNo, showLocal, showVidUTV, showTextAnimation);
    	
    	// The grid listener below is attached only when gv_local is not null.
    	gridview1 = dialog.gv_local;
    	
    	Button okButton = dialog.okButton;
    	Button cancelButton = dialog.cancelButton;
    	
	    dialog.show();

	    okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	// A value other than -1 is the index of the sprite being edited. The same index is
            	// used in both params and sprites.
            	if (MainPanel1.long_press_on != -1)
            	{
            		// Edit Text Animation...
            		if (!tad1.getText().trim().equals(""))
            		{
        	        	// We are modifying an existing animation!
            			AniParams ap = MainPanel1.params.get(MainPanel1.long_press_on);
            			
            			// Set the bitmap on existing sprite
            			ap.setTextAnimationData(tad1);
            			// Renders tad1 to a bitmap again and scales the sprite to the video size.
            			// The fourth argument is true only when the params are 100 percent wide
            			// and 100 percent high, and the screen density is passed for scaling.
            			MainPanel1.sprites.get(MainPanel1.long_press_on).ScaleBitmap(CustomAnimationDialog.renderImage(tad1), MainPanel1.vidWidth, MainPanel1.vidHeight, (ap.getPercentWidth()==100) && (ap.getPercentHeight() ==100), true, VidUActivity.context.getResources().getDisplayMetrics().density);
        	            MainPanel1.long_press_on = -1;
            		}
        	    	else    // Delete this one as it's been edited to be empty
        	    	{
        	            // The sprite is marked dead rather than removed, so the indices in sprites
        	            // and params stay unchanged.
        	            MainPanel1.sprites.get(MainPanel1.long_press_on).setDead(true);
        	    	}
        	    		MainPanel1.save_required = true;
    	    }
    	    
    	    else
    	    {
    	    	// Empty or whitespace-only text adds nothing, but the dialog still closes.
    	    	if (!tad1.getText().trim().equals(""))   // Adding a new animation.
    	    	{

            		// A title has no animation or icon file, one frame, zero percent size and no
            		// timeout, and it starts at the time playback was paused.
            		AniParams ap = new AniParams();
            		ap.setAniFileName("");
            		ap.setAniIcoFileName("");
            		ap.setAniName("Text Title");
            		ap.setAniType("title");
            		ap.setNumFrames(1);
            		ap.setPercentWidth(0);
            		ap.setPercentHeight(0);
            		ap.setLocStart(newXPercent, newYPercent, MainPanel1.vidWidth, MainPanel1.vidHeight, true);

            		ap.setShowTime(MainPanel1.pausedAt);
            		ap.setText("");
            		ap.setFrameRate(100);
            		ap.setTimeOut(0);
            		ap.setAniKeywords("");
            		ap.setAniPackage("");
            		ap.setPNGName("");

        	    	// title_ap keeps the most recently added title in a static field; setting its
        	    	// type again repeats the value set above.
        	    	title_ap = ap;
        	    	title_ap.setAniType("title");
        	    	title_ap.setTextAnimationData(tad1);
        	    	MainPanel1.save_required = true;

        	    	// Added under the session's main assets path, with the same two false flags
        	    	// and screen density that packaged animations use below.
        	    	MainPanel1.addObject(title_ap, session.getMainAssetsPath(), false, false, context.getResources().getDisplayMetrics().density);
    	        }
    		}
    	    dialog.dismiss();
    	  }
    	});
	
	    cancelButton.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {	            
	            dialog.dismiss();
	          }
	    });
	    
        if (gridview1 != null)
        {   
            gridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
	        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	        	{        		
	        		// When no_tap is true, the grid lists one package's animations and a tap adds
	        		// one. When it is false, the grid lists packages and a tap opens that package.
	        		if (OneAniTextAndImageAdapterLocalGallery.no_tap)
	        		{
	        			String  ani_file_name_to_add;
	        			ani_file_name_to_add = OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(position).getAniFileName();
	        				        			
	        			// The search matches by file name, so if two entries share the tapped file
	        			// name, both are added and dismiss is called once for each match.
	        			for (int ani_num = 0; ani_num < OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.size(); ani_num++)
	        			{
	        				if (OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getAniFileName().equals(ani_file_name_to_add))
	        				{
	        					
	        		    		AniParams ap = new AniParams();
	        		    		ap.setAniFileName(ani_file_name_to_add);
	        		    		ap.setAniIcoFileName(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getAniIcoFileName());
	        		    		ap.setAniName(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getAniName());
	        		    		ap.setAniType(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getAniType().toLowerCase());
	        		    		ap.setNumFrames(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getNumFrames());
	        		    		ap.setPercentWidth(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getPercentWidth());
	        		    		ap.setPercentHeight(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getPercentHeight());
	        		    		// Like titles, a new animation starts at the shared default
	        		    		// location and at the paused time.
	        		    		ap.setLocStart(newXPercent, newYPercent, MainPanel1.vidWidth, MainPanel1.vidHeight, true);
	        		    		ap.setShowTime(MainPanel1.pausedAt);
	        		    		ap.setText("");
	        		    		ap.setFrameRate(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getFrameRate());
	        		    		ap.setTimeOut(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getTimeOut());
	        		    		ap.setAniKeywords(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getAniKeywords());
	        		    		ap.setAniPackage(OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(ani_num).getAniPackage());
	        		    		ap.setPNGName("");
	        		    		MainPanel1.save_required = true;
	        					MainPanel1.addObject(ap, session.getMainAssetsPath(), false, false, context.getResources().getDisplayMetrics().density);
	        					if (Util.getTipBoolean(context, "add_animation"))
	        					{
	        						new TipsDialog(context, "add_animation", -1, -1);
	        					}
	        					dialog.dismiss();

	        				}
        				}
	        		} 
	        		else
	        		{	        			
		        		String p_name = OneAniTextAndImageAdapterLocalGallery.packages.get(position);
		        		// An empty or null package name is replaced by "default".
		        		if (p_name == "" || p_name == null)
		        			p_name = "default";
		        		// Replacing the adapter keeps the same grid and the listener set on it.
		        		gridview1.setAdapter(new OneAniTextAndImageAdapterLocalOnePackage(context, p_name, true));	        		
	        		}
	        	}
	        });
    	}
        
    }

    
    /**
     * Initializes the Options Menu.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Menu items carry no ids; onOptionsItemSelected tells them apart by title text, so each
        // of these strings must differ from the others.
        menu.add(getResources().getString(R.string.back_menu)).setIcon(R.drawable.back_button_selector);
        menu.add(getResources().getString(R.string.save_story_menu)).setIcon(R.drawable.save_video_button_selector);
        menu.add(getResources().getString(R.string.remove_animations_menu)).setIcon(R.drawable.reset_video_button_selector);
        return true;
    }
    
    /**
     * Invoked whenever a menu item is selected from the Options Menu.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// A title that matches none of the branches below returns false, so the platform may
    	// handle it.
    	boolean consumed = true;
        if (item.getTitle().equals(getResources().getString(R.string.back_menu)))
        {
        	onBackPressed();
        } 
        else if (item.getTitle().equals(getResources().getString(R.string.save_story_menu)))
        {
        	// Saving uses the same checks as adding an animation: a session with a video, and a
        	// paused player.
        	if (session == null || session.getVideoFileName() == "")
    		{
    			Toast.makeText(context, getResources().getString(R.string.no_vid_selected_text), Toast.LENGTH_LONG).show();
    		}
        	else if (!MainPanel1.paused)
    		{
    			Toast toast = Toast.makeText(context, getResources().getString(R.string.pause_first_text), Toast.LENGTH_LONG);        
    			toast.show();
    		}
        	else
        	{
        		saveStory(false);
        	}
        }
        else if (item.getTitle().equals(getResources().getString(R.string.remove_animations_menu)))
	    {
        	if (session == null || session.getVideoFileName() == "")
    		{
        		Toast.makeText(context, getResources().getString(R.string.no_vid_selected_text), Toast.LENGTH_LONG).show();
    		} 
        	else if (!MainPanel1.paused)
    		{
    			Toast toast = Toast.makeText(context, getResources().getString(R.string.pause_first_text), Toast.LENGTH_LONG);        
    			toast.show();
    		}
        	else
        	{
	    		// Only the positive button clears both lists and marks the story as needing a
	    		// save; the negative button does nothing.
	    		DialogInterface.OnClickListener dialogResetClickListener = new DialogInterface.OnClickListener()
	    		{
	    		    @Override
	    		    public void onClick(DialogInterface dialog, int which) 
	    		    {	
	    		    	switch (which)
	    		    	{
	    		        	case DialogInterface.BUTTON_POSITIVE:
	    		        		MainPanel1.sprites.clear();
	    		        		MainPanel1.params.clear();
	    		        		Toast.makeText(context, getResources().getString(R.string.all_animations_removed), Toast.LENGTH_SHORT).show();
	    		        		MainPanel1.save_required = true;
	    		        		break;
	
	    		        	case DialogInterface.BUTTON_NEGATIVE:
	    		        		break;
	    		    	}	    		    	
	    		    }
	    		};
	    		
	    		AlertDialog.Builder reset_builder = new AlertDialog.Builder(context);
	    		reset_builder.setMessage(getResources().getString(R.string.ask_all_animations_removed))
	    		    	 .setPositiveButton(getResources().getString(R.string.vidu_dialog_yes_text), dialogResetClickListener)
	    		    	 .setNegativeButton(getResources().getString(R.string.vidu_dialog_no_text), dialogResetClickListener).show();
	        }
	    }
        else
        	consumed = false;

        return consumed;
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {        
    	// Any result other than RESULT_OK, for any request code, is only logged.
    	if (resultCode == RESULT_OK)
    	{
    		// Request 1 brings back a video picked from the device.
    		if (requestCode == 1)
    		{	
		    	try
		        {
		    		Uri selectedImageUri = data.getData();
		    		// getPath returns null when no provider answers, as for a file URI; the URI's
		    		// own path is then used instead.
		    		String selected_vid_path = getPath(selectedImageUri);
		    		boolean length_error = false, load_error = false;
		    		
	            	if (selected_vid_path == null)
	            		selected_vid_path = selectedImageUri.getPath();

		    		// A video longer than the user's quota allows is rejected. The path is blanked
		    		// and the length message is shown with -QUOTA- replaced by the quota value, so
		    		// a quota of 60 puts "60" in the text.
		    		if (!VidUUtils.isVideoLengthValid(selected_vid_path, vb.getUserQuota()))
		    		{
		    			selected_vid_path = "";
		    			length_error = true;
		    		}
		    		
	            	if (selected_vid_path != null && selected_vid_path != "")
	            	{
	            	    session.setVideoPath(selected_vid_path);
	            	    new_path = true;
	            	    selected_vid_text.setText(session.getVideoFileName());
	            	    MainPanel1.save_required = true;
	            	    if (Util.getTipBoolean(context, "video_selected"))
	            	    {
	            	    	new TipsDialog(context, "video_selected", -1, -1);
	            	    }
	            	} else
	            	{
	            		length_error = true;
	            	}
	            	
	            	if (load_error)
	            	{
		                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		                alertDialog.setTitle(context.getResources().getString(R.string.load_video_error_title));
		                alertDialog.setMessage(context.getResources().getString(R.string.load_video_error_text));
		                alertDialog.setButton(context.getResources().getString(R.string.vidu_dialog_ok_text), new DialogInterface.OnClickListener()
		                {
		                    public void onClick(DialogInterface dialog, int which)
		                    {
		                            alertDialog.dismiss();
		                    }
		                });
		                alertDialog.show();
	            	}	else if (length_error)
	            	{
		                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		                alertDialog.setTitle(context.getResources().getString(R.string.load_video_error_title));
		                alertDialog.setMessage(context.getResources().getString(R.string.load_video_error_length_text).replace("-QUOTA-", ""+vb.getUserQuota()));
		                alertDialog.setButton(context.getResources().getString(R.string.vidu_dialog_ok_text), new DialogInterface.OnClickListener()
		                {
		                    public void onClick(DialogInterface dialog, int which)
		                    {
		                            alertDialog.dismiss();
		                    }
		                });
		                alertDialog.show();
	            	}
	
		        } catch (Exception e)
		        {
		        	// Any exception, for example a null data intent, shows the general load error
		        	// as a toast.
		        	Log.v("AM", "Error retrieving video " + e.getMessage());
		        	Toast.makeText(context, context.getResources().getString(R.string.load_video_error_text), Toast.LENGTH_LONG).show();
		        }
    		} else if (requestCode == 2)
    		{
    			// Request 2 brings back a recorded video. When the camera returns no URI, the one
    			// held in MainPanel1.shot_video_uri is used.
    			try
    		    {
    				Uri selectedVideoUri;
    				if (data == null || data.getData() == null)
    				{
						selectedVideoUri = MainPanel1.shot_video_uri;
    				} else
    				{
    					Log.v("AM", "Data is not nul;");
    					selectedVideoUri = data.getData();
    					// A camera app may answer with a content URI; its file path comes from the
    					// provider.
    					if ("content".equals(selectedVideoUri.getScheme()))
    						selectedVideoUri = Uri.fromFile(new File(getPath(selectedVideoUri)));
    				}
    				
    	    		if (selectedVideoUri != null)
    				{
    					// Asks the media scanner to index the file so it shows up in the device's
    					// media lists; the completion callback does nothing.
    					MediaScannerConnection.scanFile(this, new String[]{selectedVideoUri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
    					        public void onScanCompleted(String path, Uri uri)
    					        {}
    					});
    					
    					File f = new File(selectedVideoUri.getPath());
    					// Only a file that exists is used; otherwise nothing changes and no
    					// message is shown.
    					if (f.exists())
    					{
                    		session.setVideoPath(selectedVideoUri.getPath());
            	    		new_path = true;
            	    		selected_vid_text.setText(session.getVideoFileName());
            	    		MainPanel1.save_required = true;
            	    		if (Util.getTipBoolean(context, "video_selected"))
            	    		{
            	    			new TipsDialog(context, "video_selected", -1, -1);
            	    		}
    					}
					}

    		    } catch (Exception e)
    		    {
    		    	// Unlike request 1, failures here are only logged and no toast is shown.
    		    	Log.v("AM", "Error retrieving video " + e.getMessage());
    		    }    			
            } else if (requestCode == VidUBilling.PURCHASE_REQUEST_CODE) 
            {
            	Log.v("AM", "In activity for results back from in app");
            	
                // Pass on the activity result to the helper for handling
            	if (vb.getIabHelper()!=null)
            	{
	                // handleActivityResult returns false for results it does not handle, and those
	                // go on to the default handling.
	                if (!vb.getIabHelper().handleActivityResult(requestCode, resultCode, data)) 
	                {
	                    // Not handled by the helper, so use the default handling
	                    super.onActivityResult(requestCode, resultCode, data);
	                }
	                else 
	                {
	                    Log.d("AM", "onActivityResult handled by IABUtil.");
	                }
            	} 
            }
    	} else
    	{
    		Log.v("AM", "Intent for select or shoot video failed!");
    	}
    }

    // Resolves a content URI to a file path, falling back to the media store for "video:" document ids
    public String getPath(Uri uri) {
    	
        // First asks the URI's own provider for the DATA column.
        String[] projection = { MediaStore.Video.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        // No provider answers for a file URI; the caller then falls back to the URI's own path.
        if (cursor == null)
            return null;
        String p;
        // Throws if the provider has no DATA column, and the caller then tells the user it could
        // not load the video.
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

            // An empty cursor gives null, which leads to the media store lookup below.
            if (cursor.moveToFirst())
                p = cursor.getString(column_index);
            else
            	p = null;
        } finally {
            cursor.close();
        }
        // Example: a last path segment of "video:42" loses its prefix to give "42", which is then
        // looked up as _ID in the external video store. A segment without the prefix returns the
        // empty or null path unchanged.
        if (Util.IsNullOrEmpty(p))
        {
            List<String> segments = uri.getPathSegments();
            String wholeID = segments.get(segments.size() - 1);
            String prefix = "video:";
            if (wholeID.startsWith(prefix))
            {
                String id = wholeID.substring(prefix.length());
                String[] column = { MediaStore.Video.Media.DATA };
                String sel = MediaStore.Video.Media._ID + "=?";

                cursor = getContentResolver().
                                           query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                 column, 
                                                 sel, 
                                                 new String[] { id }, 
                                                 null);
                int columnIndex = cursor.getColumnIndex(column[0]);
                if (cursor.moveToFirst())
                    p = cursor.getString(columnIndex);
                cursor.close(); 
            }
        }
        return p;
    }

	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	}
	
    @Override
    public void onBackPressed()
    {
		// Playback is paused first. Unsaved changes outside player mode open the save dialog with
		// p_fromBack set to true instead of leaving the screen.
		MainPanel1.paused = true;
		if (!player_only && MainPanel1.save_required)
		{
		    saveStory(true);           
		} else
		{
		    super.onBackPressed();
		}
    }

    @Override
    public void openOptionsMenu()
    {
        Configuration config = getResources().getConfiguration();
        // On screens larger than the large size, the layout is reported as large only while the
        // menu opens, then the real value is put back for the rest of the app.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        }
        else
        {
            super.openOptionsMenu();
        }
    }
    
	private void saveStory(boolean p_fromBack)
	{
		// The dialog is given the no-watermark flag from billing and whether the save came from
		// the back key.
		SaveStoryDialog dialog = 
				new SaveStoryDialog(this, session, p_fromBack, vb.isNoWatermark());         
		dialog.show();
	}

    @Override
    protected void onStop()
    {
            // Stopping pauses playback and clears the touched state of every sprite, so no touch
            // carries over when the screen comes back.
            MainPanel1.paused = true;
            
			for (int i=0; i<MainPanel1.sprites.size(); i++)
			{
				MainPanel1.sprites.get(i).setTouched(false, -1, -1);
			}
            super.onStop();
    }
    
    public void onDestroy()
    {
        super.onDestroy();
        // The billing helper is released after the platform teardown.
        vb.disposeIabHelper();
    }
}
