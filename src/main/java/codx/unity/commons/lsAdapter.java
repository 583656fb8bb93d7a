/*
 * Lists strings in the platform's one-line row layout for a BrowseDirectory screen. Tapping a row
 * passes that row's string and false to the caller's cd.
 */
package codx.unity.commons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class lsAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final BrowseDirectory caller;
	  private final String[] elements;
	  private final int row;

	  public lsAdapter(Context context, BrowseDirectory caller, String[] elements) {
	    super(context, android.R.layout.simple_list_item_1, elements);
	    this.context = context;
	    this.caller = caller;
	    this.elements = elements;
	    row = android.R.layout.simple_list_item_1;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(row, parent, false);
	    TextView textView = rowView.findViewById(android.R.id.text1);
	    final String el = elements[position];
	    textView.setText(el);
	    rowView.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
		            caller.cd(el, false);
		        }
		    });
	    return rowView;
	  }
	  
}
