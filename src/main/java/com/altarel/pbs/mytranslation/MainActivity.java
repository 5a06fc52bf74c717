/*
 * Translates the text in the source field with an HTTP GET to a translation service on a
 * background task, then shows the result in the target field and saves the pair to the history
 * table. Two spinners pick the languages, and each selected position indexes an array of short
 * codes. The translate click captures the codes and text into fields that ParseTask reads. Other
 * buttons swap languages, copy or clear either field, and call Voice. The menu opens the help or
 * history screen, and the history screen starts this activity with extras that prefill both
 * fields.
 */
package com.altarel.pbs.mytranslation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

    /**
     * Appended to the base address as the path segment before the query string.
     */
    public static final String MULTILLECT_ID = "YOUR_MULTILLECT_ID";
    /**
     * Already includes the "&sig=" parameter name, so it is appended last in the request URL.
     */
    public static final String MULTILLECT_API_KEY = "&sig=YOUR_MULTILLECT_SIG";
    public static final String TAG = "tag";

    Spinner spinnerLanguageFrom;
    Spinner spinnerLanguageTo;
    Button buttonTranslate;
    ImageView imageViewSwap;
    ImageView imageViewCopyFrom, imageViewCopyTo;
    ImageView imageViewClearFrom, imageViewClearTo;
    ImageView imageView_speakTextVoice, imageView_readTextVoice;
    ProgressBar progressbar;

    Voice voice;

    /**
     * Short language codes; a spinner position is used directly as the index, so this array must
     * list languages in the same order as the spinners' entries.
     */
    String[] miniLanguages;
    /**
     * Set by the translate click just before ParseTask starts; doInBackground reads them, so they
     * hold the values of the latest click.
     */
    String languagesFromNow;
    String languagesToNow;
    String text;
    public String languageFrom = "";
    public String languageTo = "";

    public EditText editTextFrom ;
    public EditText editTextTo ;

    DBHelper dbHelper;

    protected void onCreate(final Bundle savedInstanceState) {
        miniLanguages = getResources().getStringArray(R.array.languages_mini);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        spinnerLanguageFrom = (Spinner) findViewById(R.id.spinner);
        spinnerLanguageTo = (Spinner) findViewById(R.id.spinner2);
        voice = new Voice(this);
        dbHelper = new DBHelper(this);
        spinnerLanguageFrom.setSelection(7);
        spinnerLanguageTo.setSelection(1);
        buttonTranslate = (Button) findViewById(R.id.button2);
        editTextFrom = (EditText) findViewById(R.id.editText3);
        editTextTo = (EditText) findViewById(R.id.editText4);
        imageViewSwap = (ImageView) findViewById(R.id.imageViewTranslate);
        imageViewCopyFrom = (ImageView) findViewById(R.id.imageView2);
        imageViewCopyTo = (ImageView) findViewById(R.id.imageView3);
        imageViewClearFrom = (ImageView) findViewById(R.id.imageViewClearFrom);
        imageViewClearTo = (ImageView) findViewById(R.id.imageViewClearTo);
        imageView_readTextVoice = (ImageView) findViewById(R.id.imageView_readText);
        imageView_speakTextVoice = (ImageView) findViewById(R.id.imageView_speakText);
        // Prefills both fields from the extras the history screen sends. Without them
        // getStringExtra returns null, and setText leaves the fields empty.
        editTextFrom.setText(getIntent().getStringExtra("stringFrom"));
        editTextTo.setText(getIntent().getStringExtra("stringTo"));
        progressbar = (ProgressBar)findViewById(R.id.progressBar);
        


       imageViewSwap.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Keeps the source position before it is overwritten, so the two selections trade
               // places.
               int i = spinnerLanguageFrom.getSelectedItemPosition();
               spinnerLanguageFrom.setSelection(spinnerLanguageTo.getSelectedItemPosition());
               spinnerLanguageTo.setSelection(i);
           }
       });

        buttonTranslate.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {


                // Builds the query parameters from the selected positions: if the selected source
                // code is en, this gives "&from=en".
                languagesFromNow = "&from=" + miniLanguages[spinnerLanguageFrom.getSelectedItemPosition()];
                languagesToNow = "&to=" + miniLanguages[spinnerLanguageTo.getSelectedItemPosition()];
                text = editTextFrom.getText().toString();
                // Hides the source field's cursor and closes the soft keyboard before the request.
                editTextFrom.setCursorVisible(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(buttonTranslate.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // No active network, or one that is not connected, counts as offline: nothing is
                // cleared and a toast is shown instead.
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();
                if (isConnected) {
                    editTextTo.setText("");
                    progressbar.setVisibility(View.VISIBLE);
                    // An empty source text shows the progress bar only briefly and sends no
                    // request; the target field stays cleared.
                    if(editTextFrom.getText().toString().equals("")){
                        progressbar.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // A new task is created for each click, since an AsyncTask instance can
                        // run only once.
                        new ParseTask().execute();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Нет подключения к интернету", Toast.LENGTH_SHORT).show();
                }
            }
        });

        imageViewCopyFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the source text as plain text with an empty label.
                ClipData clip = ClipData.newPlainText("", editTextFrom.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "Текст скопирован", Toast.LENGTH_SHORT).show();

            }
        });
        imageViewCopyTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", editTextTo.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "Текст скопирован", Toast.LENGTH_SHORT).show();

            }
        });
        imageViewClearFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextFrom.setText("");


            }
        });

        imageView_readTextVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voice.readTextYandex(savedInstanceState);
            }
        });
        imageView_speakTextVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the target spinner's selected id as the index into the language codes,
                // together with the translated text.
                voice.speakTextYandex(miniLanguages[ ((int)spinnerLanguageTo.getSelectedItemId())], editTextTo.getText().toString());
            }

        });

        imageViewClearTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextTo.setText("");

            }
        });

    }
        /**
         * Writes a row only when both fields hold text; a new row always starts unstarred.
         */
        public void addToDataBaseHistory(){
            if(!editTextFrom.getText().toString().equals("")&&!editTextTo.getText().toString().equals("")) {
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("text_from", editTextFrom.getText().toString());
                contentValues.put("text_to", editTextTo.getText().toString());
                contentValues.put("star", ItemHistory.UNSTAR);
                database.insert("history",null,contentValues);

                readDatabase();
            }
        }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lol, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Both ids are checked independently, and every item still goes to the superclass, whose
        // return value is returned.
        if (id == R.id.about) {
            Intent intent = new Intent(this, ActivityHelp.class);
            startActivity(intent);
        }
        if (id == R.id.history) {
            Intent intent = new Intent(this, HisoryActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }



    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only request code 31 with result code 1 and a non-null intent; the returned
        // string extra goes into the source field.
        if (requestCode == 31 && resultCode == 1 && data != null) {
            String result = data.getStringExtra("ru.yandex.speechkit.gui.result");
            editTextFrom.setText(result);
            // текст в editText
        }
    }

        /**
         * Logs the id and translated text of the first history row only; the loop advances the
         * cursor without reading it.
         */
        void readDatabase(){
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            Cursor cursor = database.query("history", null, null, null, null, null, null);
            if (cursor.moveToFirst()){
                int Indext_id = cursor.getColumnIndex("id");
                int Indext_to = cursor.getColumnIndex("text_to");
                Log.i(TAG, "ID = "+ cursor.getInt(Indext_id)
                        +", cost "+ cursor.getString(Indext_to));
            }
            while (cursor.moveToNext())  {

            }
            cursor.close();

        }

    /**
     * Runs the HTTP request off the main thread and applies the result on it. doInBackground
     * returns the raw response body, and onPostExecute parses it.
     */
    private class ParseTask extends AsyncTask<Void, Void, String>{

        String multillect_json_field_language;
        String multillect_json_field_result;
        String multillect_json_field_id;
        String multillect_json_field_code;
        String multillect_json_field_timestamp;
        String multillect_json_field_error;
        String multillect_json_field_translated;

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        /**
         * Stays empty when the request fails, which makes the JSON parse in onPostExecute throw.
         */
        String resultJson = "";

        @Override
        protected String doInBackground(Void... params) {
            try{
                // The base address can be overridden by the multillect.url system property. Only
                // the text is URL-encoded as UTF-8, so with en and de selected and "hello world"
                // typed, the query continues "&from=en&to=de&text=hello+world".
                String method = System.getProperty("multillect.url", "https://api.multillect.com/translate/json/1.0/")+ MULTILLECT_ID +"?method="+
                        "translate/api/translate"+ languagesFromNow+languagesToNow
                        +"&text="+URLEncoder.encode(text, "UTF-8")+MULTILLECT_API_KEY;
                URL url = new URL (method);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // Lines are joined without their line breaks, which the JSON parse does not need.
                while ((line = reader.readLine())!= null){
                    buffer.append(line);
                }
                resultJson = buffer.toString();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // Disconnects whether the request succeeded or not.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);
            JSONObject dataJSonObj = null;
            try {
                dataJSonObj = new JSONObject(strJson);
                if (dataJSonObj != null){
                    // Expects an object field named result that holds a string field named
                    // translated; a missing field throws JSONException and the target field stays
                    // empty.
                    JSONObject obj_result = dataJSonObj.getJSONObject("result");
                    multillect_json_field_translated = obj_result.getString("translated");
                    editTextTo.setText(multillect_json_field_translated);
                    // Saved only after the target field is set, since addToDataBaseHistory reads
                    // both fields.
                    addToDataBaseHistory();
                    progressbar.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException e) {
                // On any parse failure the progress bar is hidden and nothing is saved.
                progressbar.setVisibility(View.INVISIBLE);
                e.printStackTrace();
            }

        }
    }



}
