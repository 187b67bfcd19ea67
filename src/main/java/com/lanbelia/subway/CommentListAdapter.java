/*
 * Binds a list of Comment objects to the platform's two-line list row: each comment's content goes
 * on the top line, and its mobile and submit_time, joined by two spaces, go on the second.
 */
package com.lanbelia.subway;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanbelia.subway.model.Comment;

import java.util.ArrayList;

/**
 * A row a comment: its content, then the mobile and the time it was sent.
 */
public class CommentListAdapter extends ArrayAdapter<Comment> {

	public CommentListAdapter(Context context, ArrayList<Comment> comments) {
		super(context, android.R.layout.simple_list_item_2, comments);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as it is, since every row has the same layout; only a missing
		// one is inflated, with attachToRoot false so the ListView adds the row itself.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Comment comment = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(comment.content);
		((TextView) view.findViewById(android.R.id.text2)).setText(comment.mobile + "  " + comment.submit_time);
		return view;
	}
}
