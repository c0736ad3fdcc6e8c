/*
 * Keeps two lists: cityList, the full set handed in, and showList, the subset the adapter
 * displays. Each text change rebuilds showList from cityList, and a tap reads the tapped row from
 * showList.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.alrenia.agency.R;

import java.util.ArrayList;

/**
 * 搜索加盟商：shows the franchise names handed in the "CityList" extra, filtered by the text typed.
 * A tap returns the name in "CityName" with result code 0x000100.
 */
public class SearchLocationActivity extends BaseActivity {

    /**
     * Stays an empty list when the extra is missing, so the screen then shows nothing.
     */
    private ArrayList<String> cityList = new ArrayList<>();
    private ArrayList<String> showList = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        initToolbar(true, "选择加盟商", "");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getStringArrayList("CityList") != null) {
            cityList = bundle.getStringArrayList("CityList");
        }
        // Copied rather than shared, so filtering showList never alters the full list.
        showList.addAll(cityList);

        ListView lvCity = (ListView) findViewById(R.id.lv_city);
        // The adapter keeps this list object, so filtering clears and refills it in place rather
        // than assigning a new list.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, showList);
        lvCity.setAdapter(adapter);
        lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes the filtered list, which matches the rows on screen.
                intent.putExtra("CityName", showList.get(position));
                setResult(0x000100, intent);
                finish();
            }
        });

        EditText etSearch = (EditText) findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty key matches every name, since contains("") is true, so clearing the box
                // restores the full list; matching is a case-sensitive substring test.
                String key = s.toString().trim();
                showList.clear();
                for (String name : cityList) {
                    if (name.contains(key)) {
                        showList.add(name);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
