/*
 * Shows one goods item taken from a show message. Its Content is the name and its Price is
 * labelled in the show's currency. Each url of its Images array becomes a full-width picture,
 * loaded by Picasso in array order.
 */
package com.cyveren.ss_android;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The goods of a show message ("json" extra): name, price in the show's currency ("jsonLiveShow"
 * extra) as the goods row shows it, and its images.
 */
public class ProductDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        txTitle.setText("商品详情");
        try {
            JSONObject goods = new JSONObject(getIntent().getStringExtra("json"));
            // The show json arrives as a separate extra, and only its currency field is read, to
            // choose the price lines.
            String currency = new JSONObject(getIntent().getStringExtra("jsonLiveShow")).getString("currency");
            ((TextView) findViewById(R.id.tv_product_name)).setText(goods.getString("Content"));
            TextView subPrice = (TextView) findViewById(R.id.tv_sub_price);
            // Price goes through String.valueOf(double), so a price of 12 shows as 12.0. A CNY
            // show needs no second line, while any other currency adds the PriceRMB estimate under
            // it.
            if (currency.equals("CNY")) {
                ((TextView) findViewById(R.id.tv_main_price)).setText(String.format("包邮价 ￥%s", String.valueOf(goods.getDouble("Price"))));
                subPrice.setText("");
            } else {
                ((TextView) findViewById(R.id.tv_main_price)).setText(String.format("包邮价 $%s", String.valueOf(goods.getDouble("Price"))));
                subPrice.setText(String.format("预估人民币 %s", goods.getString("PriceRMB")));
            }
            LinearLayout images = (LinearLayout) findViewById(R.id.ll_images);
            JSONArray urls = goods.getJSONArray("Images");
            for (int i = 0; i < urls.length(); i++) {
                ImageView image = new ImageView(this);
                // With a wrap_content height, adjusting bounds keeps each picture's aspect ratio
                // at the full row width.
                image.setAdjustViewBounds(true);
                images.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Picasso.with(this).load(urls.getString(i)).placeholder(R.drawable.holder_product).into(image);
            }
        } catch (JSONException e) {
        }
    }
}
