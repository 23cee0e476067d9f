/*
 * Shows the stored accounts as a single-choice list and either hands the checked account back to
 * the caller or deletes it. setListViewContent turns every record from AccountManager into one
 * display string. Both button handlers fetch the records again and move the cursor to the checked
 * list position, so the cursor order must match the order in which the list was filled. Confirm
 * returns columns 1, 4, 3 and 5 as extras with result code 6, and delete removes by column 6 and
 * then rebuilds the list.
 */
package com.lorvoza.android.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lorvoza.android.system.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class AccountList extends ListActivity{
	public ListView listView;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_acc_view);
		setListViewContent();
		getListView().setEmptyView(findViewById(R.id.noinfolabel));
		
		listView=getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		Button confirBtn=(Button)findViewById(R.id.select_acc_btn);
		Button delBtn=(Button)findViewById(R.id.del_acc_btn);
		confirBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				int selected=listView.getCheckedItemPosition();
				if(selected>=0){
					AccountManager mana=new AccountManager(AccountList.this);
					Cursor item=mana.fetchAllAccRecords();
					// The checked list position is used directly as a cursor row, which is only
					// right while both follow the same record order.
					item.moveToPosition(selected);
					Intent intent=new Intent();
					intent.putExtra("accnum", item.getString(1));
					intent.putExtra("ctrcode", item.getString(4));
					intent.putExtra("ctrname", item.getString(3));
					intent.putExtra("acctype", item.getString(5));
					item.close();
					// A result is set only when a row is checked; with nothing checked the
					// activity still finishes, but without a result.
					AccountList.this.setResult(6, intent);
				}
				AccountList.this.finish();
			}
		});
		delBtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				int selected=listView.getCheckedItemPosition();
				if(selected<0)
					return;
				AccountManager mana=new AccountManager(AccountList.this);
				Cursor item=mana.fetchAllAccRecords();
				item.moveToPosition(selected);
				mana.removeAccount(item.getString(6));
				item.close();
				// Rebuilding the adapter after removal keeps list positions in step with the
				// cursor rows for the next click.
				setListViewContent();
			}
		});
	}
	
	public void setListViewContent(){
		AccountManager accManager=new AccountManager(this);
		Cursor c=accManager.fetchAllAccRecords();
		List<String> al=new ArrayList<String>();
		// The loop reads from wherever the cursor already stands, with no moveToFirst, and stops
		// once it is past the last row; a null cursor gives an empty list.
		while(c!=null&&!c.isAfterLast()){
			// Each entry is column 6, a newline, then columns 2 and 3 separated by a space.
			String t=c.getString(6)+"\n"+c.getString(2)+" "+c.getString(3);
			al.add(t);
			c.moveToNext();
		}
		if(c!=null)
			c.close();
		if(al.size()<0){
			setListAdapter(null);
			return;
		}
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, al));
	}
}
