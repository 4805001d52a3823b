/*
 * Lists a seller's shows by title and opens the chat of the tapped one. The seller's global_id
 * from the intent is sent to the shows endpoint once, in onCreate. Each returned show becomes a
 * row map holding its title under tv_name for SimpleAdapter and the whole show JSON under json. A
 * tap passes that JSON as text to LiveShowChatActivity, which reads title, id, hx_group_id, host
 * and currency from it.
 */
package com.cyveren.ss_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyveren.ss_android.applib.model.MyAsyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shows of the seller in the "global_id" extra; a tap opens the show's chat.
 */
public class PersonalShowActivity extends BaseActivity {

    /**
     * Each map's tv_name key must match the from array given to SimpleAdapter; the json entry is
     * never displayed and is kept only for the tap.
     */
    private final List<Map<String, Object>> dataSource = new ArrayList<>();
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_show);
        // The nickname extra sets the title, and the global_id extra selects the shows.
        txTitle.setText(getIntent().getStringExtra("nickname"));

        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new SimpleAdapter(this, dataSource, R.layout.row_show, new String[]{"tv_name"}, new int[]{R.id.tv_name});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PersonalShowActivity.this, LiveShowChatActivity.class);
                // The stored JSONObject is turned back into text, since the chat screen parses its
                // "json" extra from a string.
                intent.putExtra("json", dataSource.get(position).get("json").toString());
                startActivity(intent);
            }
        });

        RequestParams rp = new RequestParams();
        rp.put("global_id", getIntent().getStringExtra("global_id"));
        new MyAsyncHttpClient().get("https://app.storefront.example/api/v3/shopping_shows.json", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject show = response.optJSONObject(i);
                    Map<String, Object> map = new HashMap<>();
                    map.put("tv_name", show.optString("title"));
                    map.put("json", show);
                    dataSource.add(map);
                }
                // Rows are only appended, so the list is filled once for each time the screen is
                // created.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
