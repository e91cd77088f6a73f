/*
 * Shows a list of daily word sets kept in a local SQLite database, adds new sets from a JSON feed,
 * and when a set is tapped loads its words into the database before opening DailyWordsDisplay.
 * onCreate opens the database, wires the refresh button and builds the list with populate_list,
 * which turns current_affairs_list rows into string maps for the adapter. GetDataFromServer
 * inserts only sets whose id is above the highest stored server_id and then rebuilds the list.
 * GetCurrentAffairsQuestion downloads words only when none are stored for the tapped set. The rows
 * in topic_data and the single database handle are shared by the list, both tasks and the
 * lifecycle methods, and the handle is closed on back press and in onDestroy.
 */
package com.dravaza.englishgrammar;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravaza.englishgrammar.helper.CustomDailyWordListAdapter;
import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;
import com.dravaza.englishgrammar.helper.JSONParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DailyWordsList extends ActionBarActivity{
    /**
     * Scratch reference for the row being built; each row gets a new map, so earlier rows in
     * topic_data are not overwritten.
     */
    HashMap<String, String> map = null;
    Context context;
    ImageButton update_list;
    LinearLayout layout;
    /**
     * Backing list for the adapter, one map per current_affairs_list row with every value stored
     * as a string. The click listener reads this same object, so reloads clear and refill it
     * rather than replacing it.
     */
    ArrayList<HashMap<String, String>> topic_data = new ArrayList<HashMap<String, String>>();
    private ListView listView;
    SharedPreferences sharepreference;
    CustomDailyWordListAdapter list_adapter;
    private SQLiteDatabase database;
    /**
     * Set by the row click listener and read later by GetCurrentAffairsQuestion on its background
     * thread, so it holds the URL of the most recently tapped set.
     */
    String questions_url = "";
    int attampt_status = 0;
    int last_click_position = 0;
    int last_click_row_id = 0;

    /**
     * Set to "eng" in onCreate and used to filter every list query.
     */
    String language = "";
    /**
     * Scopes every query and insert to the daily sets. It is assigned only here, so the "Other"
     * check in onResume never skips the rebuild.
     */
    String list_type = "daily";
    /**
     * "notification" makes GetDataFromServer read the set list from question_ids instead of the
     * network. It is "none" when the extra is missing, and "" when the intent has no extras at
     * all, because getExtras() then returns null and the exception is caught.
     */
    String source = "";
    String question_ids="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.daily_current_affairs_list_view);
        context = this;
        sharepreference = PreferenceManager.getDefaultSharedPreferences(this);

                language = "eng";
        try {
            // Both extras are read only when "source" is present, so question_ids stays ""
            // otherwise.
            if(this.getIntent().getExtras().getString("source") != null){
                source = this.getIntent().getExtras().getString("source");
                question_ids = this.getIntent().getExtras().getString("question_ids");
            }else{
                source = "none";
            }
        } catch (Exception e) {
            source = "";
        }

        // Opens the database named by the string resource. The handle is kept for the life of the
        // activity and used on both UI and background threads.
        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, this.getResources().getString(R.string.daily_word_db_name));
        database = dbOpenHelper.openDataBase();
        update_list = (ImageButton) findViewById(R.id.ib_update_affairs_list);

        update_list.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    GetDataFromServer gatedata = new GetDataFromServer();
                    gatedata.execute();
                } catch (Exception e) {
                    Toast.makeText(context,"Something went wrong !!",Toast.LENGTH_LONG).show();
                }
            }
        });
        //-------------Google Analytics-------------------------------------------
        Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        t.setScreenName(getResources().getString(R.string.app_name) + " Daily english words list");
        t.send(new HitBuilders.AppViewBuilder().build());
        // populate_list appends to topic_data. It is safe here only because the list starts empty.
        populate_list();
    }

    /**
     * Runs the list query, builds one map per row and attaches a new adapter and the click
     * listener. It does not clear topic_data first, so any caller that reloads must clear it
     * beforehand.
     */
    private void populate_list(){
        String query1 = "SELECT id,server_id,name,total_questions,downloaded_questions,completed_questions, accuracy, my_rank, total_users,url,attampted FROM current_affairs_list where (list_type = '"+list_type+"' AND language = '"+language+"') ORDER BY server_id DESC";
        Cursor friendCursor1 = database.rawQuery(query1, null);
        friendCursor1.moveToFirst();
        // With no matching rows the loop is skipped and the list shows empty.
        if (!friendCursor1.isAfterLast()) {
            do {
                int server_id = friendCursor1.getInt(1);
                String name = friendCursor1.getString(2);
                int total_question = friendCursor1.getInt(3);
                int downloaded_questions = friendCursor1.getInt(4);
                int completed_question = friendCursor1.getInt(5);
                int accuracy = friendCursor1.getInt(6);
                int my_rank = friendCursor1.getInt(7);
                int total_users = friendCursor1.getInt(8);
                String url = friendCursor1.getString(9);
                int attampted = friendCursor1.getInt(10);
                // The checks run in order and the last match wins. Downloaded 10 and completed 10
                // gives "completed". Downloaded 10 and completed 4 gives "incomplete". Downloaded
                // 3 and completed 0 gives "new_list" and then "incomplete". Downloaded 0 and
                // completed 0 gives "completed" and then "new_list".
                String status = "new_list";
                if (downloaded_questions == completed_question)
                    status = "completed";
                if (completed_question == 0)
                    status = "new_list";
                if (downloaded_questions > completed_question)
                    status = "incomplete";
                int download_status = 0;
                // 1 means at least one word of the set is already stored locally.
                if(downloaded_questions > 0)
                    download_status = 1;
                map = new HashMap<String, String>();
                map.put("server_id", String.valueOf(server_id));
                map.put("name", name);
                map.put("total_questions", String.valueOf(total_question));
                map.put("quiz_status", status);
                // Shown as rank over user count, for example rank 5 of 120 becomes "5/120".
                map.put("last_score", String.valueOf(my_rank) + "/" + String.valueOf(total_users));
                map.put("accuracy", String.valueOf(accuracy));
                map.put("download_status", String.valueOf(download_status));
                map.put("url", url);
                map.put("attampted", String.valueOf(attampted));
                topic_data.add(map);
            } while (friendCursor1.moveToNext());
        }
        friendCursor1.close();

        listView = (ListView) findViewById(R.id.list);
        list_adapter = new CustomDailyWordListAdapter(this, topic_data);
        listView.setAdapter(list_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                last_click_position = position;
                // Values were stored as strings, so they are parsed back here. The tapped set's
                // id, size, URL and attempt flag are copied into fields before the download task
                // starts.
                int server_cat_id = Integer.parseInt(topic_data.get(position).get("server_id"));
                last_click_row_id = server_cat_id;
                int total_question = Integer.parseInt(topic_data.get(position).get("total_questions"));
                questions_url = topic_data.get(position).get("url");
                attampt_status = Integer.parseInt(topic_data.get(position).get("attampted"));
                try {
                    DailyWordsList.GetCurrentAffairsQuestion gatedata = new DailyWordsList.GetCurrentAffairsQuestion(server_cat_id,total_question);
                    gatedata.execute();
                } catch (Exception e) {
                    Toast.makeText(context,"Something went wrong !!",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reruns the populate_list query into a cleared topic_data and swaps in a new adapter. The
     * item click listener set in populate_list stays on the same ListView, so it is not attached
     * again.
     */
    private void update_last_row() {
        topic_data.clear();
        String query1 = "SELECT id,server_id,name,total_questions,downloaded_questions,completed_questions, accuracy, my_rank, total_users,url,attampted FROM current_affairs_list where (list_type = '"+list_type+"' AND language = '"+language+"') ORDER BY server_id DESC";
        Cursor friendCursor1 = database.rawQuery(query1, null);
        friendCursor1.moveToFirst();
        if (!friendCursor1.isAfterLast()) {
            do {
                int server_id = friendCursor1.getInt(1);
                String name = friendCursor1.getString(2);
                int total_question = friendCursor1.getInt(3);
                int downloaded_questions = friendCursor1.getInt(4);
                int completed_question = friendCursor1.getInt(5);
                int accuracy = friendCursor1.getInt(6);
                int my_rank = friendCursor1.getInt(7);
                int total_users = friendCursor1.getInt(8);
                String url = friendCursor1.getString(9);
                int attampted = friendCursor1.getInt(10);
                String status = "new_list";
                if (downloaded_questions == completed_question)
                    status = "completed";
                if (completed_question == 0)
                    status = "new_list";
                if (downloaded_questions > completed_question)
                    status = "incomplete";
                int download_status = 0;
                if(downloaded_questions > 0)
                    download_status = 1;
                map = new HashMap<String, String>();
                map.put("server_id", String.valueOf(server_id));
                map.put("name", name);
                map.put("total_questions", String.valueOf(total_question));
                map.put("quiz_status", status);
                map.put("last_score", String.valueOf(my_rank) + "/" + String.valueOf(total_users));
                map.put("accuracy", String.valueOf(accuracy));
                map.put("download_status", String.valueOf(download_status));
                map.put("url", url);
                map.put("attampted", String.valueOf(attampted));
                topic_data.add(map);
            } while (friendCursor1.moveToNext());
        }
        friendCursor1.close();
        listView = (ListView) findViewById(R.id.list);
        // Read before setAdapter, which resets the scroll, so the list can be scrolled back to the
        // old first visible row.
        int currentPosition = listView.getFirstVisiblePosition();
        list_adapter = new CustomDailyWordListAdapter(this, topic_data);
        listView.setAdapter(list_adapter);
        listView.setSelectionFromTop(currentPosition, 0);
    }
    /**
     * Makes sure the tapped set's words are in daily_words, downloading them once when none are
     * stored, and then opens the word display for that set.
     */
    class GetCurrentAffairsQuestion extends AsyncTask<Void, Void, Void> {
        int category_id;
        /**
         * Number of words already stored for this set, counted on the UI thread before the
         * download decision.
         */
        int available_questions = 0;
        int total_question;
        Boolean internet_available = true;
        /**
         * Counts the feed entries handled in doInBackground. It stays 0 when nothing was
         * downloaded, and onPostExecute branches on it.
         */
        int j = 0;
        ProgressDialog Asycdialog = new ProgressDialog(DailyWordsList.this);

        public GetCurrentAffairsQuestion(int cat_id, int total_question) {
            category_id =cat_id;
            this.total_question = total_question;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Asycdialog.setMessage("Downloading Words from server ..." + "\n\n Estimated Time : " + "\n For 2G: "+ "45 Seconds" + "\n For 3G: "+ "4 Seconds");
            Asycdialog.setCancelable(true);
            Asycdialog.show();

            // Counts words stored under this set id and list type. count(*) always returns one
            // row, so the else branch only resets the default.
            String query = "Select count(*) as num  FROM daily_words where (list_server_id = "+category_id+" and list_type = '"+list_type+"')";
            Cursor friendCursor = database.rawQuery(query, null);
            friendCursor.moveToFirst();
            if (!friendCursor.isAfterLast()) {
                do {
                    available_questions = friendCursor.getInt(0);
                } while (friendCursor.moveToNext());
            }else{
                available_questions = 0;
            }
            friendCursor.close();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Words are fetched only when the set has none stored, so tapping a set again does not
            // insert duplicates.
            if(available_questions <= 0){
                try {
                    JSONParser jParser = new JSONParser();
                    String url  = questions_url;
                    JSONObject json = jParser.readJsonFromUrl(url);
                    JSONArray details = json.getJSONArray("details");
                    int local_id = 0;
                    String query2 = "INSERT INTO  daily_words ( list_server_id,word_id,word,deatil,date,attampted,list_type) values (?, ?,?, ?, ?, ? , ?)";
                    // One compiled insert is reused for every word: values are bound, executed,
                    // then cleared before the next row.
                    SQLiteStatement stmt =  database.compileStatement(query2);
                    for (int i = 0; i < details.length(); i++) {
                        j++;
                        local_id++;
                        JSONObject c = details.getJSONObject(i);
                        int server_cat_id = category_id;
                        // Each entry must have word_id, word, detail and date. Any missing key or
                        // a non-numeric word_id throws, which ends the loop, keeps the rows
                        // already inserted and is only logged.
                        int word_id = Integer.parseInt(c.getString("word_id"));
                        String word = c.getString("word");
                        String deatil = c.getString("detail");
                        String date = c.getString("date");
                        int attampted = 0;
                        stmt.bindDouble(1, server_cat_id);
                        stmt.bindDouble(2, word_id);
                        stmt.bindString(3, word);
                        stmt.bindString(4, deatil);
                        stmt.bindString(5, date);
                        stmt.bindDouble(6, attampted);
                        stmt.bindString(7, list_type);
                        stmt.execute();
                        stmt.clearBindings();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Stores how many words came in as downloaded_questions. For example 10 words gives
            // 10, which populate_list then compares with completed_questions to pick the status.
            if(j >0){
                String query = "UPDATE current_affairs_list set downloaded_questions = "+j+"  where (server_id = "+category_id+" and list_type = '"+list_type+"')";
                database.execSQL(query);
            }
            Asycdialog.dismiss();
            // The display opens when words were just downloaded or were already stored. Every
            // opening first resets attampted to 0 for all words of this set.
            if(j > 0 || available_questions > 0){
                String query = "UPDATE daily_words set attampted = 0 where (list_server_id = "+category_id+" and list_type = '"+list_type+"')";
                database.execSQL(query);

                Intent intent = new Intent(getApplicationContext(), DailyWordsDisplay.class);
                intent.putExtra("cat_id",category_id);
                intent.putExtra("type","current_affair");
                intent.putExtra("list_type",list_type);
                startActivity(intent);
            }else{
                Toast.makeText(context,"Something went wrong !!",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds sets from the feed to current_affairs_list, skipping ids that are not above the highest
     * stored one, then rebuilds the list.
     */
    @SuppressLint("SimpleDateFormat")
    class GetDataFromServer extends AsyncTask<Void, Void, Void> {
        int current_server_question_id = 0;
        ProgressDialog Asycdialog = new ProgressDialog(DailyWordsList.this);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button stays disabled until onPostExecute, so a second refresh cannot start
            // while one runs.
            update_list.setClickable(false);
            Asycdialog.setMessage("Checking server for Daily Words List ..." + "\n\n Estimated Time : " + "\n For 2G: "+ "45 Seconds" + "\n For 3G: "+ "8 Seconds");
            Asycdialog.setCancelable(true);
            Asycdialog.show();

            // Takes the highest stored server_id for this list type and language. It stays 0 when
            // there are none, so every feed id above 0 is new.
            String query = "Select server_id  FROM current_affairs_list  where (list_type = '"+list_type+"' AND language = '"+language+"')  ORDER BY server_id DESC LIMIT 1";
            Cursor friendCursor = database.rawQuery(query, null);
            friendCursor.moveToFirst();
            if (!friendCursor.isAfterLast()) {
                do {
                    current_server_question_id = friendCursor.getInt(0);
                } while (friendCursor.moveToNext());
            }else{
                current_server_question_id = 0;
            }
            friendCursor.close();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray details = null;
                // source keeps its value for the activity's lifetime, so after a notification
                // launch every refresh reads the same intent JSON instead of the network.
                if(source.equals("notification")){
                    JSONObject json =  new JSONObject(question_ids);
                    details = json.getJSONArray("details");
                }else{
                    String url  = "https://wordfeed.example/daily_word_list.json";
                    JSONParser jParser = new JSONParser();
                    JSONObject json = jParser.readJsonFromUrl(url);
                    details = json.getJSONArray("details");
                }
                for (int i = 0; i < details.length(); i++) {
                    JSONObject c = details.getJSONObject(i);
                    String date = c.getString("date");
                    // Turns the feed's yyyy-MM-dd date into MMM dd, yyyy form. An unparsable date
                    // throws and ends the loop.
                    DateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
                    DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
                    Date convertedDate = parser.parse(date);
                    date = formatter.format(convertedDate);
                    String language = "eng";
                    int server_id = Integer.parseInt(c.getString("id"));
                    // The feed gives no size for a set, so 10 is stored for every new one.
                    int total_questions = 10;
                    String url22 = c.getString("url");
                    // Compares against the maximum read before the loop. If the highest stored id
                    // is 12 and the feed has 11, 12, 13 and 14, only 13 and 14 are inserted,
                    // whatever their order.
                    if (server_id > current_server_question_id) {
                        String query2 = "INSERT INTO  current_affairs_list ( server_id,language,name,date,total_questions,url,list_type) VALUES (?, ?, ?, ?, ?, ?, ?)";
                        // The formatted date is written into both the name and the date columns.
                        database.execSQL(query2, new Object[]{server_id, language, date, date, total_questions, url22, list_type});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared first because populate_list appends to topic_data.
            topic_data.clear();
            populate_list();
            Asycdialog.dismiss();
            update_list.setClickable(true);
        }
    }
    @Override
    protected void onDestroy() {
        // Closes the handle shared by the list and both tasks.
        database.close();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the one right after onCreate, so the list is rebuilt
        // from the database and the old scroll position is restored.
        if(!list_type.equals("Other"))
            update_last_row();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // onDestroy closes it too, for the other ways of leaving this activity.
        if(database != null){
            database.close();
        }
        // A notification launch has no screen of this app behind it, so the main screen is started
        // before finishing.
        if(source.equals("notification")){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        finish();
     }
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees when this screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
