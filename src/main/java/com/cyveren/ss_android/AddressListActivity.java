/*
 * Shows the signed-in user's shipping addresses in a list, fetched from the server each time the
 * screen resumes or is pulled down. refresh empties the list, loads it on a worker thread with a
 * synchronous client, and hands the parsed rows to the main thread. A tap opens the detail screen
 * with the row's raw JSON, and a long press offers a delete sheet whose chosen row travels as the
 * sheet's tag. A successful delete calls refresh again. The nested adapter draws row separators
 * according to whether a row is first, last or in between.
 */
package com.cyveren.ss_android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.cyveren.ss_android.applib.model.MyAsyncHttpClient;
import com.cyveren.ss_android.applib.model.MySyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity implements ActionSheet.ActionSheetListener {

    /**
     * Row maps use the adapter's "from" keys plus "json", which holds the raw server object. The
     * adapter keeps this same list instance, so it must be changed in place and never reassigned.
     * It is changed on the main thread only, each change followed by notifyDataSetChanged.
     */
    private List<Map<String,Object>> dataSource;
    /**
     * Built over dataSource with four columns, each key in "from" filling the view id at the same
     * index in "to".
     */
    private AddressListAdaptor adapter;
    private ListView listView;
    /**
     * Shown while a fetch is running and hidden again by each of the fetch callbacks.
     */
    private ProgressBar loadmorePB;
    /**
     * Its own spinner is turned off as soon as refresh starts, so loadmorePB is the only loading
     * sign.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);

        loadmorePB = (ProgressBar) findViewById(R.id.pb_load_more);

        listView = (ListView) findViewById(R.id.list);
        dataSource = new ArrayList<>();
        adapter = new AddressListAdaptor(
                this, dataSource, R.layout.row_address_list,
                new String[]{"tv_name", "tv_tel", "tv_default_address", "tv_address"},
                new int[]{R.id.tv_name, R.id.tv_tel, R.id.tv_default_address, R.id.tv_address}
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the detail screen for an existing address; the add button opens the same
                // screen without the "json" extra.
                Intent addressDetail = new Intent(getApplicationContext(), AddressDetailActivity.class);
                // The server object is passed as a string extra, since JSONObject itself can't be
                // put in an Intent.
                addressDetail.putExtra("json", ((JSONObject)dataSource.get(position).get("json")).toString());
                startActivity(addressDetail);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's position is stored as the sheet's tag so onOtherButtonClick can find
                // the row again.
                ActionSheet
                        .createBuilder(getApplicationContext(), getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("删除")
                        .setCancelableOnTouchOutside(true)
                        .setTag(String.valueOf(position))
                        .setListener(AddressListActivity.this).show();
                // Returning true consumes the long press, so the item-click listener doesn't also
                // open the detail screen.
                return true;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, final int index) {
        // The sheet has one other button, "删除", so every call here is a delete; the row comes from
        // the tag set at the long press.
        int pos = Integer.parseInt(actionSheet.getTag());
        try {
            // Reads the server id of the address from the row's raw JSON object.
            int destroyId = ((JSONObject)dataSource.get(pos).get("json")).getInt("id");
            AsyncHttpClient client = new MyAsyncHttpClient();
            RequestParams rp = new RequestParams();
            rp.put("shipping_id", destroyId);
            client.post("https://api.retail.example/api/v3/shippings/destroy.json", rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "删除地址，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Passes JSON error bodies on to the string failure handler so both kinds of
                    // failure show the same toast.
                    onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                }
            });
        } catch (JSONException e) { }
    }
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        txTitle.setText("收货地址");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is reloaded after returning from the detail screen.
        refresh();
    }

    /**
     * Clears the rows, shows the progress bar, then fetches on a new thread. A synchronous client
     * is used, so its callbacks run on that thread and client.get returns only after they finish.
     * The rows it reads are handed to the main thread, which puts them in the list.
     */
    void refresh() {
        dataSource.clear();
        adapter.notifyDataSetChanged();
        // Posted to the main looper because refresh is also called from Handler runnables; the
        // pull-down spinner is stopped here and the progress bar shown instead.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                loadmorePB.setVisibility(View.VISIBLE);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = "https://api.retail.example/api/v3/shippings.json";
                RequestParams rp = new RequestParams();
                // A blocking client, which is why the whole request runs on this new thread rather
                // than the main one.
                SyncHttpClient client = new MySyncHttpClient();
                client.get(url, rp, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        final List<Map<String, Object>> rows = new ArrayList<>();
                        try {
                            // If an item is missing a field, parsing stops at that item and the
                            // rows read before it are still shown.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject o = response.getJSONObject(i);
                                Map<String, Object> map = new HashMap<>();
                                map.put("tv_name", o.getString("name"));
                                map.put("tv_tel", o.getString("mobile"));
                                // The label is shown only for the default address; other rows get
                                // an empty string, which clears that text view.
                                map.put("tv_default_address", o.getBoolean("default") ? "默认地址" : "");
                                // The four parts are joined with no separator, e.g. "A", "B", "C"
                                // and "D" give "ABCD".
                                map.put("tv_address", String.format("%s%s%s%s", o.getString("state"), o.getString("city"), o.getString("region"), o.getString("address")));
                                // The full server object is kept in the row so a tap and a delete
                                // can use it later.
                                map.put("json", o);
                                rows.add(map);
                            }
                        } catch (JSONException e) {
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Replaced whole, so a reply that comes after another refresh's
                                // reply does not add its rows twice.
                                dataSource.clear();
                                dataSource.addAll(rows);
                                adapter.notifyDataSetChanged();
                                loadmorePB.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadmorePB.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadmorePB.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Forwards JSON error bodies to the string failure handler, which hides
                        // the progress bar.
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                });

                // client.get has returned by now, so this runs after anything the callbacks
                // posted, since the main looper runs posts in order.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    public void btnAddAdrressClicked(View v) {
        Intent addressDetail = new Intent(this, AddressDetailActivity.class);
        startActivity(addressDetail);
    }


    /**
     * Places the row separators by position; the margins are set in every branch because recycled
     * views keep the values of their last use.
     */
    public class AddressListAdaptor extends SimpleAdapter {
        public AddressListAdaptor(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 16dp converted to pixels for the screen's density, e.g. 32 px at a density of 2.0.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics());

            View v = super.getView(position, convertView, parent);
            // The first row has a full-width top line and no bottom line; a single row takes this
            // branch, so it gets no bottom line.
            if (position == 0) {
                v.findViewById(R.id.row_splitor_bottom).setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.findViewById(R.id.row_splitor_top).getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
            } else if (position == getCount() - 1) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.findViewById(R.id.row_splitor_top).getLayoutParams();
                layoutParams.setMargins(px, 0, px, 0);

                v.findViewById(R.id.row_splitor_bottom).setVisibility(View.VISIBLE);
            } else {
                // Rows in between have only an inset top line, so each acts as a divider from the
                // row above.
                v.findViewById(R.id.row_splitor_bottom).setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.findViewById(R.id.row_splitor_top).getLayoutParams();
                layoutParams.setMargins(px, 0, px, 0);
            }
            return v;
        }
    }
}
