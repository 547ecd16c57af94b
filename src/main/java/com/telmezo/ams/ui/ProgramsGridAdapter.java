/*
 * Adapts a channel's list of programs to a grid. Each call to getView inflates a new item view and
 * shows a placeholder colour tile. On extra-large screens it also loads the program thumbnail,
 * either straight from the BitmapHelper cache or later through a BitmapObserver. It then marks the
 * program whose title matches the selection saved for this channel. Extra-large screens show a
 * marking view and other screens show a checkbox. With no saved selection, the first position is
 * marked.
 */
package com.telmezo.ams.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.List;

public class ProgramsGridAdapter extends BaseAdapter
{
    private List<ControllerItem> programs;
    private RemoteSelectorV2 context;
    private boolean isXLarge;
    private Channel channel;
    private Typeface font, fontGothic;
    /**
     * Starts at -1 so the first getResource call lands on index 0.
     */
    private int currentIndex = -1;
    /**
     * The five placeholder tiles that getResource hands out in turn.
     */
    private int[] resId = new int[] { R.drawable.default_pro_blue,
                                      R.drawable.default_pro_green,
                                      R.drawable.default_pro_red,
                                      R.drawable.default_pro_violet,
                                      R.drawable.default_pro_yellow };
    
    public ProgramsGridAdapter(List<ControllerItem> programs, RemoteSelectorV2 ctx, Channel channel)
    {
        this.programs = programs;
        context = ctx;
        // The screen-size check is read once here, but getView also asks AmsApplication again
        // before loading thumbnails.
        isXLarge = AmsApplication.isXLarge();
        this.channel = channel;
        font = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_neue_condensed.ttf");
        fontGothic = Typeface.createFromAsset(context.getAssets(), "fonts/GOTHIC.TTF");
    }

    public int getCount() 
    {
        return programs.size();
    }

    public Object getItem(int position) 
    {
        return programs.get(position);
    }

    public long getItemId(int position) 
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        LayoutInflater inflater = context.getLayoutInflater();
        // convertView is never reused, so every row starts from the layout defaults and no state
        // from a previously shown row can leak into it.
        View itemView = inflater.inflate(R.layout.program_item, null);
        
        ImageView imageView = (ImageView)itemView.findViewById(R.id.grid_icon);
        ControllerItem grid_item = programs.get(position);
        
        if (imageView != null)
        {
            // The colour tile stays visible until a thumbnail replaces it.
            imageView.setImageResource(getResource());
        }
        final TextView textView = (TextView)itemView.findViewById(R.id.grid_text);
        if (textView != null)
        {
            textView.setText(grid_item.getTitle());
            textView.setTypeface(fontGothic);
        }
        
        // Thumbnails are fetched only when the application reports an extra-large screen and the
        // item has a thumbnail URL.
        if (grid_item.getThumbnail() != null && AmsApplication.isXLarge())
        {
            String imageUrl = grid_item.getThumbnail();
            BitmapHelper bh = BitmapHelper.getInstance();
            // A bitmap already held by the helper is shown at once; otherwise an observer is
            // registered to fill the image view when loading finishes.
            Bitmap bitmap = bh.getBitmap(imageUrl);
            if (BitmapUtils.isBitmapValid(bitmap))
            {
                imageView.setImageBitmap(bitmap);
                if (!isXLarge && textView != null)
                {
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                }
            }
            else
            {
                BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                // new Handler() binds to the looper of the thread running getView, so
                // handleMessage runs on that same thread.
                BitmapObserver bitmapObserver = new BitmapObserver(imageView, bitmapMeta, new Handler()
                {
                    public void handleMessage(Message msg)
                    {
                        // 10000: the bitmap has been loaded into the image view
                        if (msg.what == 10000)
                        {
                            if (!isXLarge && textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                bh.registerBitmapObserver(context, bitmapObserver);
            }
        }
        
        if (isXLarge)
        {
            if (font != null && textView != null)
            {
                // On extra-large screens this condensed font replaces the Gothic one set above.
                textView.setTypeface(font);
            }
            // The saved selection is compared with the item title, so two programs with the same
            // title would both be marked.
            String programId = RemoteSelectorV2.restoreUserSelection(this.channel.getCode(), context);
            if (programId != null)
            {
                if (programId.equals(grid_item.getTitle()))
                {
                    itemView.findViewById(R.id.program_marking).setVisibility(View.VISIBLE);
                }
                else
                {
                    itemView.findViewById(R.id.program_marking).setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                // With nothing saved, only position 0 is made visible; every other row keeps the
                // visibility given in the layout.
                if (position == 0)
                {
                    itemView.findViewById(R.id.program_marking).setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            String programId = RemoteSelectorV2.restoreUserSelection(this.channel.getCode(), context);
            ImageView checkBox = (ImageView)itemView.findViewById(R.id.program_checkbox);
            if (programId != null)
            {
                if (programId.equals(grid_item.getTitle()))
                {
                    checkBox.setVisibility(View.VISIBLE);
                }
                else
                {
                    checkBox.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                if (position == 0)
                {
                    checkBox.setVisibility(View.VISIBLE);
                }
            }
        }
        
        return itemView;
    }
    
    /**
     * The index advances on every call, not per position, so the colour follows the order of
     * getView calls. For example, positions 0, 1, 2 get blue, green, red, and a later redraw of
     * position 0 gets violet. The method is synchronized so the read-increment-wrap sequence runs
     * as one step.
     */
    private synchronized int getResource()
    {
        currentIndex++;
        if (currentIndex > 4)
        {
            currentIndex = 0;
        }
        return resId[currentIndex];
    }
}
