/*
 * Picks a province, then a city, then a district from a JSON file in the app's assets. Each level
 * is a new instance of this screen, started for a result with a scope extra. The district level
 * returns the chosen name, id and three-part name array and closes. Each level above passes that
 * result on and closes too, so the whole chain ends back at the first caller. The location file is
 * parsed once and shared by all instances through a static field.
 */
package com.cyveren.ss_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictActivity extends BaseActivity {
    public static final int SCOPE_PRIVINCE = 1;
    public static final int SCOPE_CITY = 2;
    public static final int SCOPE_DISTRICT = 3;
    /**
     * Parsed location file, cached for the life of the process and shared by all three levels.
     */
    private static  JSONObject geoLib;
    private int scope;
    private ListView listView;
    private List<Map<String,Object>> dataSource;
    private SimpleAdapter adapter;
    /**
     * Province state_id at the city level; the district level gets a city id under this key but
     * doesn't read it.
     */
    private String districtCode;
    /**
     * Names of the levels chosen so far, joined: empty or null at the top, then "A" for province
     * A, then "AB" after city B.
     */
    private String prefix = "";
    /**
     * One slot per level: [0] province, [1] city, [2] district, passed on in each Intent and
     * replaced by the incoming array at the two lower levels.
     */
    private String[] locationArray = new String[3];
    private String privince = "";
    private String city = "";
    private String district = "";

    @Override
    protected void onStart() {
        super.onStart();
        txTitle.setText("地址");
    }

    /**
     * Loads the asset on first use; if reading or parsing fails, geoLib stays null and the next
     * call tries again.
     */
    protected JSONObject getGeoLib() {
        if (geoLib == null) {
            try {
                InputStream stream = getAssets().open("china_location.json");
                // available() is taken as the size of the whole asset, and a single read then
                // fills the buffer.
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                String jsonStr = new String(buffer, "UTF-8");
                geoLib = new JSONObject(jsonStr);
            } catch (IOException e) {
            } catch (JSONException e) {
            }
        }
        return geoLib;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefix = getIntent().getStringExtra("prefix");
        scope = getIntent().getIntExtra("scope", 0);
        dataSource = new ArrayList<>();

        // Scope 0 (no extra) lists provinces; the other two scopes build their rows from what the
        // level above sent.
        if (scope > 0) {
            if (scope == SCOPE_PRIVINCE) {
                try {
                    districtCode = getIntent().getStringExtra("districtCode");
                    locationArray = getIntent().getStringArrayExtra("locationArray");
                    JSONArray privinces = getGeoLib().getJSONArray("provinces");
                    for (int i = 0; i < privinces.length(); i++) {
                        JSONObject json = privinces.getJSONObject(i);
                        // Finds the chosen province by state_id and lists its cities, stopping at
                        // the first match.
                        if (json.getString("state_id").equals(districtCode)) {
                            JSONArray cities = json.getJSONArray("cities");
                            int citiesLength = cities.length();
                            for (int j = 0; j < citiesLength; j++) {
                                Map<String,Object> map = new HashMap<String,Object>();
                                JSONObject city = cities.getJSONObject(j);
                                map.put("tv_name", city.getString("name"));
                                map.put("districtCode", String.valueOf(city.getInt("id")));
                                // Each city row keeps its array of district ids for the next level
                                // to look up.
                                map.put("districts", city.getJSONArray("districts"));
                                dataSource.add(map);
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (scope == SCOPE_CITY) {
                try {
                    locationArray = getIntent().getStringArrayExtra("locationArray");
                    JSONObject geo = getGeoLib();
                    int[] districts = getIntent().getIntArrayExtra("districts");
                    for (int i = 0; i < districts.length; i++) {
                        // District ids are looked up as string keys in the top-level "districts"
                        // object, e.g. id 7 is key "7".
                        JSONObject json = geo.getJSONObject("districts").getJSONObject(String.valueOf(districts[i]));
                        Map<String,Object> map = new HashMap<String,Object>();
                        map.put("tv_name", json.getString("name"));
                        map.put("path", json.getString("path"));
                        map.put("id", json.getString("id"));
                        dataSource.add(map);
                    }
                } catch (JSONException e) { }
            }
        } else {
            try {
                JSONArray privinces = getGeoLib().getJSONArray("provinces");
                for (int i = 0; i < privinces.length(); i++) {
                    JSONObject json = privinces.getJSONObject(i);
                    Map<String,Object> map = new HashMap<String,Object>();
                    map.put("tv_name", json.getString("state_name"));
                    map.put("state_id", json.getString("state_id"));
                    dataSource.add(map);
                }
            } catch (JSONException e) { }
        }

        // The layout is set after the rows are built, and the adapter is made from the filled
        // list.
        setContentView(R.layout.activity_district);

        listView = (ListView) findViewById(R.id.list);
        adapter = new SimpleAdapter(
                this, dataSource, R.layout.row_district,
                new String[]{"tv_name"},
                new int[]{R.id.tv_name}
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // scope 0 lists provinces, SCOPE_PRIVINCE lists cities, SCOPE_CITY lists districts
                switch (scope) {
                    case 0:
                        Map<String,Object> po = dataSource.get(position);
                        String privinceCode = (String)po.get("state_id");
                        Intent cityIntent = new Intent(DistrictActivity.this, DistrictActivity.class);
                        cityIntent.putExtra("districtCode", privinceCode);
                        cityIntent.putExtra("scope", SCOPE_PRIVINCE);
                        cityIntent.putExtra("prefix", (String)po.get("tv_name"));
                        // Stored in this level's own array before it is sent on.
                        locationArray[0] = (String)po.get("tv_name");
                        cityIntent.putExtra("locationArray", locationArray);
                        startActivityForResult(cityIntent, Constant.REQUEST_DISTRICT_SELECTION_PRIVINCE);
                        break;
                    case SCOPE_PRIVINCE:
                        try {
                            Map<String,Object> co = dataSource.get(position);
                            JSONArray districts = (JSONArray) co.get("districts");
                            // Copied to an int array because a JSONArray can't go into an Intent.
                            int[] districtsArray = new int[districts.length()];
                            for (int i = 0; i < districts.length(); i++) {
                                districtsArray[i] = districts.getInt(i);
                            }
                            Intent districtIntent = new Intent(DistrictActivity.this, DistrictActivity.class);
                            districtIntent.putExtra("districts", districtsArray);
                            districtIntent.putExtra("districtCode", (String)co.get("districtCode"));
                            districtIntent.putExtra("scope", SCOPE_CITY);
                            districtIntent.putExtra("prefix", prefix + co.get("tv_name"));
                            locationArray[1] = (String)co.get("tv_name");
                            districtIntent.putExtra("locationArray", locationArray);
                            startActivityForResult(districtIntent, Constant.REQUEST_DISTRICT_SELECTION_CITY);
                        } catch (JSONException e) { }
                        break;
                    case SCOPE_CITY:
                        Map<String,Object> eo = dataSource.get(position);
                        // The full name joins the levels chosen above with this district, e.g.
                        // prefix "AB" and district "C" give "ABC".
                        String locationName = prefix + eo.get("tv_name");
                        String locationCode = (String) eo.get("id");
                        Intent data = new Intent();
                        data.putExtra("locationName", locationName);
                        data.putExtra("locationCode", locationCode);
                        locationArray[2] = (String) eo.get("tv_name");
                        data.putExtra("locationArray", locationArray);
                        // Closes the district level; each level above relays this result in
                        // onActivityResult.
                        DistrictActivity.this.setResult(Constant.RESULT_DISTRICT_SELECTION_COMPLETE, data);
                        DistrictActivity.this.finish();
                        break;
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a finished choice is passed up; any other result, such as a back press below,
        // leaves this level open for another pick.
        if (resultCode == Constant.RESULT_DISTRICT_SELECTION_COMPLETE) {
            Bundle bundle = data.getExtras();
            Intent intent = new Intent();
            // Copies the three extras into a fresh Intent so the level above gets the same data.
            intent.putExtra("locationName", bundle.getString("locationName"));
            intent.putExtra("locationCode", bundle.getString("locationCode"));
            intent.putExtra("locationArray", bundle.getStringArray("locationArray"));
            this.setResult(Constant.RESULT_DISTRICT_SELECTION_COMPLETE, intent);
            this.finish();
        }
    }
}
