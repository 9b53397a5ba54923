/*
 * Screen that lists download records, shows each record's progress and state, and lets the user
 * open, pause, resume or delete them. Each onResume reloads the records from DownloadDB on a
 * background task, sorts them and swaps them into the adapter. While the screen is resumed, a
 * local receiver patches single rows from download broadcasts. Each swipe row has a view holder
 * that handles its pause/resume and delete buttons. The adapter's items list is read and written
 * only from UI-thread callbacks: post-execute, binding, clicks and broadcasts.
 */
package com.welvobex.secmobi.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.welvobex.secmobi.utils.Language;
import com.welvobex.sslvpn.R;
import com.welvobex.sslvpn.development.utils.Util;
import com.mobile.emm.base.util.IntentExtraUtils;
import com.mobile.emm.base.util.UriUtils;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 用户点播下载列表
 *
 */
public class UserDownListActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Shared formatter used only from fillValues on the UI thread.
	 */
	static SimpleDateFormat FMT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	@Override
	protected void attachBaseContext(Context newBase) {
	    // Wraps the base context in the language chosen by Language, so that resources load in
	    // that locale.
	    super.attachBaseContext(Language.setLocale(newBase));
	}

	
	private DownloadNotify mNotify;
	private LayoutInflater mInflater;
	private ListView mDownList;
	private ImageView return_button;
	private DownloadStatusReceiver mDownReceiver;
	private DownListAdapter mDownAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_downlist);

        mNotify = new DownloadNotify();
        mNotify.create(this);

        mInflater = LayoutInflater.from(this); // every view need inflater
        mDownList = (ListView) findViewById(R.id.user_download_list);
        mDownAdapter = new DownListAdapter();
        mDownList.setAdapter(mDownAdapter); // set up adapter

        return_button = (ImageView)findViewById(R.id.return_button);
        return_button.setOnClickListener(this);

	    // 记录显示
	    mDownList.setOnItemClickListener(new ListView.OnItemClickListener() {
	        // Only completed records (state 11) open; the file is handed to the system viewer with
	        // a MIME type taken from its URI.
	        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
	            DownItem it = (DownItem) mDownList.getItemAtPosition(position);
	            if (it.downstat == 11) { // 已完成

	                File file = UriUtils.newFile(it.path_local);
	                if (file.exists()) {

	                    try {
	                        Intent intent = new Intent(Intent.ACTION_VIEW);
	                        Uri uri;
	                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	                            uri = FileProvider.getUriForFile(
	                                    getApplicationContext(),
	                                    "com.welvobex.sslvpn.fileProvider",
	                                    file);//在AndroidManifest中的android:authorities值
	                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                        } else {
	                            uri = Uri.fromFile(file);
	                        }
	                        intent.setDataAndType(uri, Util.getMimeType(uri.toString()));
	                        UserDownListActivity.this.startActivity(intent);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        Toast.makeText(UserDownListActivity.this
	                                , "无法打开文件: " + e.getMessage()
	                                , Toast.LENGTH_LONG).show();
	                    }
	                } else {
	                    SPPopupMsgBox.popup(UserDownListActivity.this, "无法打开文件", "文件已经不存在");
	                }
	            }
	        }
	    });

        mDownList.setEmptyView(findViewById(R.id.user_down_list_empty));

        mDownReceiver = new DownloadStatusReceiver();
    }

	@Override
    protected void onResume() {
		// Reloads from the database on every resume, which picks up changes made while the
		// receiver was unregistered.
		new ItemLoadTask().execute();
		SPIntentUtil.registLocalReceiver(this, "msg.download.name", mDownReceiver);
	    super.onResume();
	}

	@Override
	protected void onPause() {
	    // Unregisters in onPause to match registration in onResume, so broadcasts reach the
	    // adapter only while the screen is visible.
	    SPIntentUtil.unregistLocalReceiver(this, mDownReceiver);
	    super.onPause();
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.return_button){
			onBackPressed();
		}
	}


	private class ItemLoadTask extends AsyncTask<Integer, Integer, List<DownItem>> {

		@Override
		protected List<DownItem> doInBackground(Integer... params) {
			DownloadDB db = new DownloadDB(UserDownListActivity.this);
			List<DownItem> list = db.queryDownloadList();
			Collections.sort(list, new DownItemCamparator());
			return list;
		}

		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<DownItem> result) {
			mDownAdapter.items.clear();
			mDownAdapter.items.addAll(result);
			mDownAdapter.notifyDataSetChanged();
	        super.onPostExecute(result);
		}
	}

	private class DownListAdapter extends BaseSwipeAdapter {

		private List<DownItem> items;

		public DownListAdapter() {
			items = new ArrayList<DownItem>();
		}

		@Override
        public int getCount() {
	        return items.size();
        }

		@Override
        public DownItem getItem(int position) {
	        return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows are matched to records by DownItem.id, not by
            // this value.
            return position;
        }

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe_item;
		}

		@Override
		public View generateView(int position, ViewGroup parent) {

			// The holder keeps the row's views and also listens for clicks on the control and
			// delete buttons, so one holder serves each inflated row.
			DownItemViewHolder holder = new DownItemViewHolder();

			SwipeLayout view = (SwipeLayout) mInflater.inflate(R.layout.download_list_item, parent, false);
			view.setShowMode(SwipeLayout.ShowMode.PullOut);
			holder.pgmname = (TextView) view.findViewById(R.id.user_down_item_pgmname);
			holder.pgmtime = (TextView) view.findViewById(R.id.user_down_item_pgmtime);
			holder.progress_image = (ImageView) view.findViewById(R.id.down_image_progress);
			holder.progress_text = (TextView) view.findViewById(R.id.down_text_progress);
			holder.state_image = (ImageView) view.findViewById(R.id.down_image_state);
			holder.state_text = (TextView) view.findViewById(R.id.down_text_state);
		    holder.img_control = (ImageView) view.findViewById(R.id.img_control);
            holder.delete = (LinearLayout) view.findViewById(R.id.delete);
			view.setTag(holder);

            holder.img_control.setOnClickListener(holder);
            holder.delete.setOnClickListener(holder);
			holder.swipe = view;
			return view;
		}

		@Override
		public void fillValues(int position, View convertView) {
			DownItemViewHolder holder = (DownItemViewHolder) convertView.getTag();
			// Views are reused for other positions, so the holder's position is refreshed on every
			// bind and the click handlers look up the record that is currently shown.
			holder.position = position;
			DownItem item = items.get(position);
            if (TextUtils.isEmpty(item.name)) {
				holder.pgmname.setText(item.url_media);
			} else {
                String textname = item.name;
                String tempname = item.name;
                if(tempname.indexOf(' ') != -1){
                    textname = tempname;
                }
				holder.pgmname.setText(textname);
			}
			// playtime is multiplied by 1000 because the formatter treats a number as
			// milliseconds.
			holder.pgmtime.setText(FMT_DATETIME.format(item.playtime * 1000L));

			//正常更新进度条
			if (item.downstat == 11) { // 已完成
				holder.state_image.setImageResource(R.drawable.downend);
				holder.progress_image.setImageLevel(10000);
				holder.progress_text.setText("");
				holder.img_control.setVisibility(View.GONE);
				holder.state_text.setText("");
			} else {
				holder.state_image.setImageResource(R.drawable.downing);
				// Drawable levels run 0 to 10000, so 45% becomes level 4500; completed rows take
				// the other branch and get level 10000.
				holder.progress_image.setImageLevel(item.progress % 100 * 100);
				holder.progress_text.setText(item.progress + "%");
				holder.img_control.setVisibility(View.VISIBLE);
				// Waiting (0) and downloading (1) show a pause icon, paused (2) and failed (4)
				// show a resume icon, and any other state hides the control.
				switch (item.downstat) {
				case 0:
					holder.state_text.setText("待下载");
					holder.img_control.setImageResource(R.drawable.down_pause);
					break;

				case 1:
					holder.state_text.setText("下载中");
					holder.img_control.setImageResource(R.drawable.down_pause);
					break;

				case 2:
					holder.state_text.setText("已暂停");
					holder.img_control.setImageResource(R.drawable.down_goon);
					break;

				case 4:
					holder.state_text.setText("已失败");
					holder.img_control.setImageResource(R.drawable.down_goon);
					break;
				default:
					holder.img_control.setVisibility(View.GONE);
					holder.state_text.setText("");
					break;
				}
			}
		}
	}


	private class DownItemViewHolder implements View.OnClickListener {

		TextView pgmname;
		TextView pgmtime;

		ImageView progress_image;
		TextView progress_text;
		ImageView state_image;
		TextView state_text;
		ImageView img_control;
		LinearLayout delete;
		SwipeLayout swipe;
		int position;

		@Override
		public void onClick(View v) {
			if (v == img_control) {
				DownItem item = (DownItem) mDownList.getItemAtPosition(position);
				// Waiting or running downloads are paused; any other state is resumed, but only
				// when the network is connected.
				if (item.downstat == 1 || item.downstat == 0) { // 下载中或待下载
					SPDownloadManager.pauseDownload(UserDownListActivity.this, item.id);
				} else {
					if (Util.isConnected(UserDownListActivity.this)) {
					    SPDownloadManager.resumeDownload(UserDownListActivity.this, item.id);
					} else {
						Toast.makeText(UserDownListActivity.this
							, "请确保网络正常然后重试!"
							, Toast.LENGTH_LONG).show();
					}
				}
			} else if (v == delete) {

				// Both dialog buttons delete the record; they differ only in the boolean passed to
				// SPDownloadManager.delete. If the record was downloading, notification 121 is
				// also cancelled.
				SPPopupMsgBox.msgbox(UserDownListActivity.this, "提醒", "同时删除下载的本地文件？", new SPPopupClosedListener() {
					@Override
					public void onDismissPositive(DialogInterface dlg) {
						DownItem item = (DownItem) mDownList.getItemAtPosition(position);
						SPDownloadManager.delete(UserDownListActivity.this, item.id, false);
						if (item.downstat == 1) {
						    mNotify.mNotifyMgr.cancel(121);
						}
						swipe.close();
					}

					@Override
					public void onDismissNegative(DialogInterface dlg) {
						DownItem item = (DownItem) mDownList.getItemAtPosition(position);
						SPDownloadManager.delete(UserDownListActivity.this, item.id, true);
                        if (item.downstat == 1) {
                            mNotify.mNotifyMgr.cancel(121);
                        }
                        swipe.close();
					}
				}, "取消", "确定", null);

			}
		}
	}

	/**
	 * Keeps visible rows in step with the download service without a full reload, and falls back
	 * to a reload for any other action value.
	 */
	private class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("msg.download.name".equals(intent.getAction())) {
				try {
					String action = intent.getStringExtra("field.download.action");
					SPDownloadManager.LOG.v("DownloadStatusReceiver action=%s", action);
					if("action.download.update_status".equals(action)) {

						int id = intent.getIntExtra("field.download.id", 0);
                        DownItem item = (DownItem) IntentExtraUtils.
								getParcelableExtra(intent, "field.download.data");

						if (item != null) {
						    SPDownloadManager.LOG.v("DownloadStatusReceiver item=progress:%d,state:%d"
						            , item.progress, item.downstat);

						    for (int i = 0; i < mDownAdapter.items.size(); ++i){
								if(mDownAdapter.items.get(i).id == id) {

									// A negative progress or state means that field was not
									// reported, so the row keeps its value; reaching state 11 also
									// forces progress to 100.
									if(item.progress >= 0) {
										mDownAdapter.items.get(i).progress = item.progress;
									}
									if (item.downstat >= 0) {
										mDownAdapter.items.get(i).downstat = item.downstat;
										if (item.downstat == 11) {
											mDownAdapter.items.get(i).progress = 100;
										}
									}
									mDownAdapter.notifyDataSetChanged();
									break;
								}
							}
						}
					} else if("action.download.update".equals(action)){

						int id = intent.getIntExtra("field.download.id", 0);
                        DownItem item = (DownItem) IntentExtraUtils.
								getParcelableExtra(intent, "field.download.data");

						// Replaces the record with the matching id by the broadcast copy at the
						// same index, keeping the sort order. No list entry changes if no id
						// matches.
						for (int i = 0; i < mDownAdapter.items.size(); ++i){
							if (mDownAdapter.items.get(i).id != id) continue;
							mDownAdapter.items.remove(i);
							mDownAdapter.items.add(i, item);
							break;
						}
						mDownAdapter.notifyDataSetChanged();

					} else {
						// Any other action reloads and re-sorts the whole list from the database.
						new ItemLoadTask().execute();
					}
				} catch (Exception e) {
					SPDownloadManager.LOG.e("DownloadStatusReceiver failed: %s", e.toString());
				}

			}
		}
	}

	private class DownItemCamparator implements Comparator<DownItem> {

		@Override
		public int compare(DownItem lhs, DownItem rhs) {
			// Puts downloading records (state 1) first. Other records are sorted by ascending
			// state code (0, 2, 4, 11), e.g. states {11, 1, 0, 4} sort to 1, 0, 4, 11.
			if (lhs.downstat == 1) {
				return -1;
			}

			if (rhs.downstat == 1) {
				return 1;
			}

			if (lhs.downstat == rhs.downstat) {
				// Within one state, waiting records put the lower playtime first; all other states
				// put the higher playtime first.
				if (lhs.downstat == 0) {
					return lhs.playtime < rhs.playtime ? -1 : (lhs.playtime == rhs.playtime) ? 0 : 1;
				} else {
					return lhs.playtime < rhs.playtime ? 1 : (lhs.playtime == rhs.playtime) ? 0 : -1;
				}
			} else {
				return lhs.downstat < rhs.downstat ? -1 : (lhs.downstat == rhs.downstat) ? 0 : 1;
			}
		}

	}
}
