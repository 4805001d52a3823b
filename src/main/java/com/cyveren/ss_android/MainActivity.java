/*
 * Hosts four stacked views and shows one at a time through onTabClicked: the conversation list,
 * the contact list, the friend request list and the settings fragment. onResume rebuilds the three
 * lists: conversations from the chat SDK, and contacts and requests from the server. Contacts are
 * also handed to SSHelper.setFriends, where a tapped conversation looks up its friend's JSON to
 * pass to ChatActivity. Each adapter holds the list field it was built with, so the lists are
 * cleared and refilled in place rather than replaced.
 */
package com.cyveren.ss_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyveren.ss_android.adapter.ContactAdapter;
import com.cyveren.ss_android.adapter.MessageListAdapter;
import com.cyveren.ss_android.adapter.NewFriendAdapter;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.applib.model.MyAsyncHttpClient;
import com.cyveren.ss_android.model.Setting;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: tabs for the conversations, the contacts, the friend requests and the profile.
 * Logging out in the profile's settings answers RESULT_EXIT, which closes this screen.
 */
public class MainActivity extends BaseActivity {

    /**
     * Refilled in place by refreshConversations, since the adapter keeps this very list.
     */
    private final List<EMConversation> conversations = new ArrayList<>();
    private final List<JSONObject> contacts = new ArrayList<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private MessageListAdapter conversationAdapter;
    private ContactAdapter contactAdapter;
    private NewFriendAdapter newFriendAdapter;
    private View[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Settings are loaded before the settings fragment is added below.
        Setting.load(this);

        ListView conversationList = (ListView) findViewById(R.id.list_conversation);
        conversationAdapter = new MessageListAdapter(this, R.layout.row_conversation, conversations);
        conversationList.setAdapter(conversationAdapter);
        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String globalId = conversations.get(position).getUserName();
                // A conversation with someone outside the loaded friends still opens, with a JSON
                // holding only the global id, which ChatActivity then uses as the title.
                JSONObject friend = SSHelper.getFriend(globalId);
                if (friend == null) {
                    friend = new JSONObject();
                    try {
                        friend.put("global_id", globalId);
                    } catch (JSONException e) {
                    }
                }
                startActivity(new Intent(MainActivity.this, ChatActivity.class).putExtra("json", friend.toString()));
            }
        });

        ListView contactList = (ListView) findViewById(R.id.list_contact);
        contactAdapter = new ContactAdapter(this, R.layout.row_contact, contacts);
        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, ProfileActivity.class).putExtra("json", contacts.get(position).toString()));
            }
        });

        newFriendAdapter = new NewFriendAdapter(this, R.layout.row_new_friend, requests);
        ((ListView) findViewById(R.id.list_new_friend)).setAdapter(newFriendAdapter);

        // The settings fragment fills its own container, which serves as the fourth tab.
        getFragmentManager().beginTransaction().add(R.id.container_setting, new SettingFragment()).commit();
        // The position in this array is the number a tab tag names: 0 conversations, 1 contacts, 2
        // requests, 3 settings.
        tabs = new View[]{conversationList, contactList, findViewById(R.id.list_new_friend), findViewById(R.id.container_setting)};
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshConversations();
        loadContacts();
        loadFriendRequests();
    }

    /**
     * The tab buttons carry their page's index as their tag.
     */
    public void onTabClicked(View view) {
        // For example, a tag of "2" shows the requests list and hides the other three.
        int index = Integer.parseInt((String) view.getTag());
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Conversations that hold messages, the latest first.
     */
    private void refreshConversations() {
        conversations.clear();
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            // Empty conversations are left out, so the comparator always has a last message to
            // read.
            if (conversation.getMsgCount() > 0) {
                conversations.add(conversation);
            }
        }
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                // Comparing b before a sorts by descending time: a conversation last active at
                // 2000 ms comes ahead of one at 1000 ms. Long.compare avoids the overflow that
                // subtracting the times could cause.
                return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
            }
        });
        conversationAdapter.notifyDataSetChanged();
    }

    /**
     * Friends sorted by their letter header, "#" last, so that each letter is one run.
     */
    private void loadContacts() {
        // Only success is handled; after a failed request the list keeps what it showed before,
        // and the same holds for friend requests.
        new MyAsyncHttpClient().get("https://app.storefront.example/api/v3/friends.json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                List<JSONObject> friends = toList(response);
                Collections.sort(friends, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        String ha = contactAdapter.getHeader(a), hb = contactAdapter.getHeader(b);
                        if (!ha.equals(hb)) {
                            // "#" goes after every other header whatever its character code; the
                            // other headers compare as strings, so "A" comes before "B". Within
                            // one header, display names order the rows.
                            return ha.equals("#") ? 1 : hb.equals("#") ? -1 : ha.compareTo(hb);
                        }
                        return SSHelper.getDisplayName(a).compareTo(SSHelper.getDisplayName(b));
                    }
                });
                // The sorted friends are stored with SSHelper, where the conversation tap looks
                // them up, and then copied into the contact list.
                SSHelper.setFriends(friends);
                contacts.clear();
                contacts.addAll(friends);
                contactAdapter.notifyDataSetChanged();
                conversationAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadFriendRequests() {
        new MyAsyncHttpClient().get("https://app.storefront.example/api/v3/friend_requests.json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                requests.clear();
                requests.addAll(toList(response));
                newFriendAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Copies the array's entries in order into a list that can be sorted and added to the
     * adapters' lists.
     */
    private static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; RESULT_EXIT, sent when the user logs out from settings,
        // closes this screen.
        if (resultCode == Constant.RESULT_EXIT) {
            finish();
        }
    }
}
