/*
 * Lists the school names from app.schools and hands the tapped school back to the caller.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;
import com.solrifen.cnmooc.gzdx.phone.entity.school.School;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择学校：点选后以结果码 99 返回 name、url
 */
public class SchoolActivity extends Activity {
	private ZhituApplication app;
	private ListView schoolListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_list);
		app = (ZhituApplication) getApplication();

		// Names are built in the same order as app.schools, so a list position indexes both.
		List<String> names = new ArrayList<String>();
		for (School school : app.schools) {
			names.add(school.schoolName);
		}
		schoolListView = (ListView) findViewById(R.id.school_listview);
		schoolListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		schoolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position lookup assumes app.schools has not changed since the adapter was built.
				School school = app.schools.get(position);
				Intent intent = new Intent();
				intent.putExtra("name", school.schoolName);
				// The "url" extra carries the school's aipUrl field.
				intent.putExtra("url", school.aipUrl);
				// The result code is 99, not RESULT_OK, so the caller must test for 99.
				setResult(99, intent);
				finish();
			}
		});
	}
}
