/*
 * Supplies search suggestions to an autocomplete text field. The adapter's Filter fetches
 * suggestions over HTTP for the typed text on the filter's background thread. It parses the first
 * bracketed list in the response into strings and swaps that list in on the UI thread. Rows are
 * the ArrayAdapter rows, optionally with an edit icon whose tap is routed to a separate listener.
 */
package com.telmezo.ams.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SearchAutoCompleteAdapter extends ArrayAdapter<String> 
{
    /**
     * The endpoint can be overridden by the suggest.url setting; the query parameter is appended
     * to it.
     */
    private static final String SEARCH_AUTOCOMPLETE_URL = AmsApplication.getSetting("suggest.url", "http://suggestqueries.google.com/complete/search?client=firefox&ds=yt");
    /**
     * The adapter's own data: getCount and getItem read this list rather than the ArrayAdapter's
     * storage, and publishResults replaces it wholesale.
     */
    private ArrayList<String> resultList = new ArrayList<String>();
    private int textViewResourceId = 0;
    private AdapterView.OnItemClickListener onAddItemTextListener;
    
    public SearchAutoCompleteAdapter(Context context, int textViewResourceId) 
    {
        super(context, textViewResourceId);
    }

    /**
     * Rows from the layout resource, with the suggestion in its TextView textViewResourceId.
     */
    public SearchAutoCompleteAdapter(Context context, int resource, int textViewResourceId) 
    {
        super(context, resource, textViewResourceId);
        this.textViewResourceId = textViewResourceId;
    }

    /**
     * With a listener, each row gets an edit icon at its right end; a tap on it hands the row's
     * TextView to the listener (to copy the suggestion into the search box) instead of picking
     * the row.
     */
    public void setOnAddItemTextListener(AdapterView.OnItemClickListener listener) 
    {
        onAddItemTextListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        View row = super.getView(position, convertView, parent);
        // With the id 0, the ArrayAdapter row itself is taken as the TextView.
        final TextView text = (TextView) (textViewResourceId == 0 ? row : row.findViewById(textViewResourceId));
        if (onAddItemTextListener == null) 
        {
            // Rows may be recycled from a time when a listener was set, so the icon and touch
            // handler are cleared explicitly.
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            text.setOnTouchListener(null);
            return row;
        }
        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_edit, 0);
        text.setOnTouchListener(new View.OnTouchListener() 
        {
            public boolean onTouch(View v, MotionEvent event) 
            {
                // Touches left of the icon stay with the list, which picks the row.
                int iconStart = v.getWidth() - v.getPaddingRight() - text.getCompoundDrawables()[2].getBounds().width();
                if (event.getX() < iconStart) 
                {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) 
                {
                    // No AdapterView is passed; the listener gets the row's TextView and position.
                    onAddItemTextListener.onItemClick(null, text, position, getItemId(position));
                }
                return true;
            }
        });
        return row;
    }

    @Override
    public int getCount() 
    {
        return resultList.size();
    }

    @Override
    public String getItem(int index) 
    {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() 
    {
        // A new Filter is created on every call.
        Filter filter = new Filter() 
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) 
            {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, which keeps the old list and
                // invalidates the view.
                if (constraint != null) 
                {
                    // Retrieve the autocomplete results.
                        ArrayList<String> found = invokeAutoComplete(constraint.toString());
                        // A failed request returns null, which becomes an empty list so the old
                        // suggestions are cleared.
                        found = found != null ? found : new ArrayList<String>();

                    // Assign the data to the FilterResults
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) 
            {
                if (results != null && results.values != null) 
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> values = (ArrayList<String>) results.values;
                    resultList = values;
                }
                // An empty result calls notifyDataSetInvalidated instead of notifyDataSetChanged.
                if (results != null && results.count > 0) 
                {
                    notifyDataSetChanged();
                }
                else 
                {
                    notifyDataSetInvalidated();
                }
            }};
            return filter;
    }
    
    /**
     * Returns null on a malformed URL or any I/O failure, an empty list when the response body is
     * empty, and otherwise the parsed suggestions.
     */
    private ArrayList<String> invokeAutoComplete(String input) 
    {
        ArrayList<String> resultList = null;
        HttpURLConnection conn = null;
        StringBuilder results = new StringBuilder();
        try 
        {
            // The typed text is URL-encoded as UTF-8 before being appended as the q parameter.
            String enc =    "&q=" + URLEncoder.encode(input, "utf8");
            URL url = new URL(SEARCH_AUTOCOMPLETE_URL + enc);  
            conn = (HttpURLConnection)url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) 
            {
                    results.append(buff, 0, read);
            }
        } catch (MalformedURLException e) 
        {
            return resultList;
        } catch (IOException e) 
        {
            return resultList;
        }
        finally 
        {
            if (conn !=null)
                conn.disconnect();
        }

        if (results.length() > 0) 
        {
            resultList = new ArrayList<String>();
            // The search starts at index 1, so it skips the opening bracket and finds the second
            // '['. For example, in ["cat",["cat videos","cats"]] p1 is 7. The text up to the next
            // ']' becomes cat videos,cats once quotes are removed. It then splits into the two
            // suggestions.
            int p1 = results.toString().indexOf('[',1);
            int p2 = results.toString().indexOf(']', p1);
            String s = results.substring(p1+1,p2).replaceAll("\"", "");                          
            StringTokenizer st = new StringTokenizer(s,",");
            while (st.hasMoreElements()) 
            {
                resultList.add((String)st.nextElement());
            }
        }
        return resultList;
    }
}
