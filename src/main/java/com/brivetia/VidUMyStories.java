/*
 * Shows the user's saved stories in a list under a header row with back and new-story buttons.
 * Loading runs on a worker thread, and the adapter is filled on the UI thread. onResume reloads
 * only on the first resume or when the static NeedReloadFlag is set: it clears the adapter, shows
 * a progress dialog and starts a thread that builds the list through a StoryEditorSession, and
 * UpdateList then copies that list into the adapter and closes the dialog. Tapping a row opens
 * VidUActivity for that story. Each row's buttons delete, edit, edit as new, or publish a story,
 * and publishing first polls a VidUBilling inventory check for the user's quota and watermark
 * rights.
 */
package com.brivetia;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetia.billing.VidUBilling;
import com.brivetia.component.StoryEditorSession;
import com.brivetia.component.UIStory;
import com.brivetia.component.VidUUtils;

import java.io.File;
import java.util.ArrayList;

public class VidUMyStories extends ListActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Holds the activity itself, for the listeners, dialogs and toasts that need a Context.
	 */
	public Context thisContext = null;
	/**
	 * Static, so the value is shared by every instance of this activity; onResume clears it once
	 * it starts a reload.
	 */
	public static boolean NeedReloadFlag = true;

	/**
	 * Kept as a field because getView inflates every row with it.
	 */
	private LayoutInflater inflater;
	
    /**
     * Header title; UpdateList and the delete dialog switch it between the list title and the
     * no-stories message.
     */
    private TextView tv;
    
    private ProgressDialog m_ProgressDialog = null; 
    private MainItemAdapter m_adapter = null;
    private Runnable viewList;
    /**
     * Replaced by the worker thread's result; adapter position p and stories index p refer to the
     * same story, which getView and the delete handler depend on.
     */
    private ArrayList<UIStory> stories = null;
    private StoryEditorSession session;
    
    /**
     * Forces the first onResume to load even when NeedReloadFlag is false.
     */
    public boolean firstRun = true;
  
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		thisContext = this;
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the casts below require the layout's root to be a ViewGroup.
		View ll_my_stories = inflater.inflate(R.layout.my_stories_header, null);
		
		Button back_button = new Button(thisContext);
		back_button.setBackgroundResource(R.drawable.back_button_selector);
		
		((ViewGroup) ll_my_stories).addView(back_button);		
		
		tv = new TextView(thisContext);	
		tv.setTextSize(18);
		tv.setTextColor(getResources().getColor(R.color.primary_color));
		tv.setText(getResources().getString(R.string.my_stories_list_title));
		tv.setPadding(10, 0, 20, 0);
		((ViewGroup) ll_my_stories).addView(tv);
		
		Button new_story_button = new Button(thisContext);
		new_story_button.setBackgroundResource(R.drawable.list_new_story);
		
		((ViewGroup) ll_my_stories).addView(new_story_button);
		// Added before setListAdapter, the order older ListView versions require for headers; the
		// header takes list position 0, so story rows start at position 1.
		getListView().addHeaderView(ll_my_stories); 
		
		back_button.setOnClickListener(new View.OnClickListener() {    			            
            public void onClick(View view) {
            	VidUMyStories.this.onBackPressed();
                return;    
            }
        });
		
		// Tapping the title also goes back, like the back button.
		tv.setOnClickListener(new View.OnClickListener() {    			            
            public void onClick(View view) {
            	VidUMyStories.this.onBackPressed();
                return;    
            }
        });
		
		new_story_button.setOnClickListener(new View.OnClickListener() {    			            
            public void onClick(View view) {
            	 VidUMainMenu.newStory(thisContext);
            }
        });
		
        // Starts empty; rows only appear once UpdateList adds the loaded stories.
        m_adapter = new MainItemAdapter(this, R.layout.story_row,  new ArrayList<UIStory>());        
        
        setListAdapter(m_adapter);
        
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
    
    public void onScrollStateChanged(AbsListView view, int scrollState) { }
    
    protected void onResume() {
        super.onResume();
       
        // A reload is skipped on later resumes unless another part of the code sets NeedReloadFlag
        // again.
        if (NeedReloadFlag || firstRun) {
        	
        	firstRun = false;
        	
        	NeedReloadFlag = false;
        	
        	// Clearing first keeps a reload from adding every story a second time.
        	m_adapter.clear();
        	stories = new ArrayList<UIStory>();
        	
        	ListView lv = getListView(); 

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				public void onItemClick(AdapterView<?> folder, View v,
						int position, long id) {

					// Position 0 is the header, so list position p maps to stories index p - 1;
					// tapping the first story gives position 1 and index 0. The size check ignores
					// taps while the list is still empty.
					if (stories.size() > 0 && (position > 0)) { // 0 = header
					
						Bundle b1 = new Bundle();

						b1.putString("assetspath", stories.get(position - 1)
								.getAssetsPath());
						b1.putInt("playeronly", 1);
						b1.putInt("edit_as_new", 0);

						Intent viduIntent = new Intent(VidUMyStories.this,
								VidUActivity.class);

						viduIntent.putExtras(b1);

						startActivity(viduIntent);
					}
				} 
            });
          
	        viewList = new Runnable(){
	        	   // Runs on the worker thread; on any exception it closes the dialog and ends the
	        	   // activity instead of showing a list.
	        	   public synchronized void run() {
	        	       try {
	        	    	   session = new StoryEditorSession(getBaseContext());
	        	    	   stories = session.createStoryList();
	        	    	   // Adapter and view changes are handed to the UI thread, as Android
	        	    	   // requires.
	        	    	   runOnUiThread(UpdateList);
	        	       } catch (Exception e) { 
	        	    	   e.printStackTrace();
	        	    	   // m_ProgressDialog is assigned before the thread starts, so it is set
	        	    	   // when this runs.
	        	    	   m_ProgressDialog.dismiss();
	        	    	   finish();
	        	       }
	        	 	}};
	        	 	
	        // Shown before the thread starts so the worker or UpdateList can always dismiss it.
	        m_ProgressDialog = VidUUtils.showProgressDialog(this,
	        		
	        		getResources().getString(R.string.progress_dialog_title),
	        		getResources().getString(R.string.progress_dialog_my_stories_text));
	        
	        Thread thread =  new Thread(null, viewList, "");
	        
	        thread.start();	
	        
        }
        
    }
 
    /**
     * Runs on the UI thread after loading, copying stories into the adapter in order.
     */
    private Runnable UpdateList = new Runnable() {
        public void run() {
        	
            // Turns off a refresh per add; the single notifyDataSetChanged below redraws once, and
            // that call also turns automatic notification back on for later removes.
            m_adapter.setNotifyOnChange(false);
            
            if(stories != null && stories.size() > 0) {
                
            	for(int i=0; i < stories.size(); i++) {
                    m_adapter.add(stories.get(i));
                    
                    tv.setText(getResources().getString(R.string.my_stories_list_title));
                }
            
            } else {
            	
            	// A null or empty result shows the no-stories message.
            	tv.setText(getResources().getString(R.string.no_stories_message));
            	
            }
            
            // If the dialog cannot be dismissed, the activity is finished.
            try {
            	
            	m_ProgressDialog.dismiss();
            	
            } catch (Exception e) {
            	
            	finish();
            }
            
            m_adapter.notifyDataSetChanged();
                        
            // The tip dialog gets the screen width and height in pixels.
            if (Util.getTipBoolean(thisContext, "my_stories")) {
            	Display display = getWindowManager().getDefaultDisplay(); 
        		int swidth = display.getWidth();
        		int sheight = display.getHeight();
        		
        		new TipsDialog(thisContext, "my_stories", swidth, sheight);            	            	
            }         
        }
    };
     
    private class MainItemAdapter extends ArrayAdapter<UIStory> {
        
    	public MainItemAdapter(Context context, int textViewResourceId,
                ArrayList<UIStory> items) {
            super(context, textViewResourceId, items);            
        }
        
        /**
         * Builds a new row on each call. The position here excludes the header, so it indexes
         * stories directly, while the click handler above subtracts one.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            
        	final UIStory story = VidUMyStories.this.stories.get(position);
            
            View row = VidUMyStories.this.inflater.inflate(R.layout.story_row, null);
            
            ImageView videoThumb = (ImageView) row.findViewById(R.id.video_thumb);
            
            TextView storyName = (TextView) row.findViewById(R.id.story_name);
        
            TextView storyDescription = (TextView) row.findViewById(R.id.story_description);
            
            ImageView editButton = (ImageView) row.findViewById(R.id.list_edit_button);
            
            ImageView createButton = (ImageView) row.findViewById(R.id.list_create_button);
            
            ImageView deleteButton = (ImageView) row.findViewById(R.id.list_delete_button);
            
            ImageView editAsNewButton = (ImageView) row.findViewById(R.id.list_edit_as_new_button);
            
            deleteButton.setOnClickListener(new View.OnClickListener() {    			            
	            public void onClick(View view) {
	            	// Deletion asks for confirmation in deleteStory first.
	            	deleteStory(story);
	            }
	        });
            
            editButton.setOnClickListener(new View.OnClickListener() {    			            
	            public void onClick(View view) {
	            	// The final argument is false for a plain edit and true for the edit-as-new
	            	// button below.
	            	VidUUtils.editStory(VidUMyStories.this, story, false);
	            }
	        });

            editAsNewButton.setOnClickListener(new View.OnClickListener() {    			            
	            public void onClick(View view) {
	            	VidUUtils.editStory(VidUMyStories.this, story, true);
	            }
	        });
            
            
            createButton.setOnClickListener(new View.OnClickListener() {    			            
	            public void onClick(View view) {
	            	
	            	String assetsPath = story.getAssetsPath();
	            	
	            	// The session is built before the video check, and only the publish branch
	            	// below uses it.
	            	final StoryEditorSession share_story_session = new StoryEditorSession(thisContext, assetsPath, false);
	            	
	            	File f = new File(story.getVideoPath());
	            	
	            	// Without the story's video file, only a toast is shown and no billing check
	            	// starts.
	            	if (!f.exists()) {
	            		
	            		Toast.makeText(thisContext, getResources().getString(R.string.associated_video_missing_text), Toast.LENGTH_LONG).show();
	            	
	            	} else {
	            		
	            		final VidUBilling vb = new VidUBilling(thisContext);
	            		
	            		// A null package SKU makes the check query the 30-second and no-watermark
	            		// items.
	            		vb.checkInventory(null);
	            		
	            		// Created on the UI thread, so the polling runnable and its toasts run
	            		// there.
	            		final Handler mHandler = new Handler();
	            		
	            		// Polls until the inventory check has finished or failed
	            		final Runnable runnable = new Runnable() {
	            		    	
            		        public void run() {
            		        	
            		        	// Re-polls every 250 ms until the check sets done or error; after
            		        	// an error the quota is still read, from the fallback values.
            		        	if (!vb.getIsDone() && !vb.getIsError()) {

        		        		    mHandler.postDelayed(this, 250);
        		        		    
        		        		} else {
        		        			
        		        			// The quota is 18 by default, 30 after the 30-second purchase,
        		        			// or a higher stored value.
        		        			if (!VidUUtils.isVideoLengthValid(story.getVideoPath(), vb.getUserQuota())) {
	    		        				
	            		        		Toast.makeText(thisContext,
	            		        			VidUMyStories.this.getResources().getString(
	    	            		        		R.string.load_video_error_length_text)
	    	            		        			.replace("-QUOTA-", "" + vb.getUserQuota()), Toast.LENGTH_LONG).show();
	    		        				
	            		        		// The helper is disposed in both branches once the check
	            		        		// result has been used.
	            		        		vb.disposeIabHelper();

	            		        	} else {
	            		        		
	            		        		VidUUtils.publishStory(VidUMyStories.this, share_story_session, vb.isNoWatermark());
	    		        				
	            		        		vb.disposeIabHelper();
	    		        				
	            		        	}
	            		        		
	            		        }
       		        	}};
       		        	
       		       // The first poll runs at once rather than after a delay.
       		       mHandler.post(runnable);
	            	
	            	}
	            	
	            }
	        });
            
            videoThumb.setImageBitmap(story.getVideoThumb()); 
            
            storyName.setText(story.getStoryName());
            
            storyDescription.setText(story.getStoryDescription());
            
            return row;
        }    
        	
        /**
         * Shows a yes/no dialog; only Yes deletes.
         */
        void deleteStory(final UIStory story) {
	        
	        final AlertDialog alertDialog = new AlertDialog.Builder(
					thisContext).create();

			// Setting Dialog Title
			alertDialog.setTitle(thisContext.getResources().getString(
					R.string.delete_story_dialog_title));
			// Setting Dialog Message
			alertDialog.setMessage(thisContext.getResources().getString(
					R.string.delete_story_question)
					+ " [" + story.getStoryName() + "]");

			// Setting Positive "Yes" Btn
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, thisContext.getResources()
					.getString(R.string.vidu_dialog_yes_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							alertDialog.dismiss();

							// Deletes the story itself, then drops it from the adapter and from
							// stories so both keep matching positions.
							story.delete();							
							
							m_adapter.remove(story);
							stories.remove(story);
							
							// When the last story is removed, the header shows the no-stories
							// message.
							if (stories.size() == 0)
								tv.setText(getResources().getString(R.string.no_stories_message));
						}
					});
			// Setting Negative "NO" Btn
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, thisContext.getResources()
					.getString(R.string.vidu_dialog_no_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
			// Showing Alert Message
			alertDialog.show();
	    }
    }
}
