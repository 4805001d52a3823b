/*
 * Binds contact JSON objects to list rows and serves as the alphabetical section index for a
 * fast-scrolling list. getHeader gives each item's letter. getView uses it to show a header only
 * where the letter changes and a splitter only before a row with the same letter. getSections uses
 * it to build the letter tables, so items must be sorted by letter for the two to agree.
 * getSectionForPosition and getPositionForSection read the tables that getSections builds, so
 * getSections must run first. notifyDataSetChanged drops the cached tables.
 */
package com.cyveren.ss_android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyveren.ss_android.R;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends ArrayAdapter<JSONObject> implements
		SectionIndexer {
	private static String TAG = "ConatactAdapter";
	private int res;

	/** JSONObject in array */
	private List<JSONObject> userList;
	/** JSONObject in array for search*/
	List<JSONObject> copyUserList;
	
	private LayoutInflater layoutInflater;

	// index
	private Object[] sections;

	/**
	 * Maps a section index to the adapter position of that section's first item; getSections fills
	 * it.
	 */
	private SparseIntArray positionOfSection;

	/**
	 * Maps an adapter position to the index of the section it falls in; getSections fills it.
	 */
	private SparseIntArray sectionOfPosition;

	/**
	 * Letters in section order, rebuilt each time getSections runs without a cached result.
	 */
	List<String> list;
	
	public ContactAdapter(Context context, int resource,
			List<JSONObject> objects) {
		super(context, resource, objects);
		res = resource;
		userList = objects;
		
		copyUserList = new ArrayList<JSONObject>();
		copyUserList.addAll(objects);

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		// A new row is inflated and its child views looked up once. A recycled row gets them back
		// from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(res, null);

			holder.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_header = (TextView) convertView
					.findViewById(R.id.tv_header);
			holder.tv_country = (TextView) convertView.findViewById(R.id.tv_country);
			holder.tv_seller = (TextView) convertView.findViewById(R.id.tv_seller);
			holder.splitor = convertView.findViewById(R.id.row_splitor);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject json = getItem(position);
		try {
			String currentHeader = getHeader(json);
			// A header shows above the first row of each letter run. Row 0 always gets one; a
			// later row gets one only when its letter differs from the row before. Example:
			// headers A,A,B show A on row 0, nothing on row 1 and B on row 2.
			if (position != 0) {
				if (currentHeader != null
						&& !currentHeader.equals(getHeader(getItem(position - 1)))) {
					if (!TextUtils.isEmpty(currentHeader)) {
						holder.tv_header.setVisibility(View.VISIBLE);
						holder.tv_header.setText(currentHeader);
					} else {
						holder.tv_header.setVisibility(View.GONE);
					}
				} else {
					holder.tv_header.setVisibility(View.GONE);
				}
			} else {
				if (!TextUtils.isEmpty(currentHeader)) {
					holder.tv_header.setVisibility(View.VISIBLE);
					holder.tv_header.setText(currentHeader);
				} else
					holder.tv_header.setVisibility(View.GONE);
			}

		
			
			// An alias that is JSON null or empty falls back to nickname. A missing key throws
			// JSONException, which skips the rest of the binding, so those views keep what the
			// recycled row showed.
			if (!json.get("nickname_alias").equals(JSONObject.NULL) && !TextUtils.isEmpty(json.getString("nickname_alias"))) {
				holder.tv_name.setText(json.getString("nickname_alias"));
			} else {
				holder.tv_name.setText(json.getString("nickname"));
			}
			
			holder.tv_country.setText(SSHelper.getCountryName(json.getString("country_code")));
			
			// The seller label is visible only when seller and is_official_validate are both true.
			// Every other combination hides it.
			if (json.getBoolean("seller")) {
				holder.tv_seller.setVisibility(View.VISIBLE);
				if (json.getBoolean("is_official_validate")) {
					holder.tv_seller.setText("  认证卖家  ");
				} else {
					holder.tv_seller.setVisibility(View.GONE);
				}
			} else {
				holder.tv_seller.setVisibility(View.GONE);
			}
			  
			Picasso.with(parent.getContext()).load(json.getString("avatar_url")).into(holder.iv_avatar);
			
			// The splitter shows only between two rows in the same letter run. The last row of
			// each run, and the last row of the list, get none.
			if (position < getCount() - 1)
				if (currentHeader.equals(getHeader(getItem(position + 1))))
					holder.splitor.setVisibility(View.VISIBLE);
				else
					holder.splitor.setVisibility(View.GONE);
			else
				holder.splitor.setVisibility(View.GONE);
			
		} catch (JSONException e) {

		}

		return convertView;
	}

	/**
	 * Returns first_letter upper-cased when its first character is A to Z, otherwise "#". A
	 * missing key or an empty letter also gives "#". Example: "b" gives "B", "3" gives "#".
	 */
	public String getHeader(JSONObject jsonObject) {
		String s = "#";
		try {
			s = jsonObject.getString("first_letter").toUpperCase();
			if (s.isEmpty()) {
				s = "#";
			}
			// Only the first character is tested. A longer value such as "ab" is returned whole as
			// "AB".
			char[] letters = new char[1];
			
			s.getChars(0, 1, letters, 0);
			
			char c = letters[0];
			if (c < 'A' || c > 'Z') {
				s = "#";
			}
		} catch (JSONException e) {

		}
		return s;

	}

	@Override
	public JSONObject getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * Built once and cached in a field of this adapter; notifyDataSetChanged clears it. Items must
	 * be sorted so each letter is one contiguous run. Example: headers A,A,B give sections [A,B],
	 * positionOfSection {0→0, 1→2} and sectionOfPosition {0→0, 1→0, 2→1}.
	 */
	@Override
	public Object[] getSections() {
		if (sections != null) {
			return sections;
		} else {

			positionOfSection = new SparseIntArray();
			sectionOfPosition = new SparseIntArray();
			int n = getCount();
			
			list = new ArrayList<String>();
			
			for (int i = 0; i < n; i++) {
				String letter = getHeader(getItem(i));
				// The index of the last letter added, or -1 before the first item.
				int size = list.size() - 1;

				// A new section opens at the first item, or when this item's letter differs from
				// the last letter added.
				if (size < 0
						|| (list.get(size) != null && !list.get(size).equals(
								letter))) {
					list.add(letter);

					positionOfSection.put(list.size() - 1, i);
				}
				// Every position maps to the section that is open when the loop reaches it.
				sectionOfPosition.put(i, list.size() - 1);
			}
			sections = list.toArray(new String[list.size()]);
			return sections;
		}

	}

	@Override
	public int getSectionForPosition(int i) {
		// SparseIntArray.get returns 0 for a key it does not hold.
		return sectionOfPosition.get(i);
	}

	@Override
	public int getPositionForSection(int i) {
		return positionOfSection.get(i);
	}

	@Override
	public void notifyDataSetChanged() {
		// Clearing the cache makes the next getSections call rebuild the tables from the current
		// items.
		sections = null;
		super.notifyDataSetChanged();
	}

	/**
	 * Child views of one row, stored in the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {

		ImageView iv_avatar;
		TextView tv_name;
		TextView tv_header;
		TextView tv_country;
		TextView tv_seller;
		View splitor;
	}

}
