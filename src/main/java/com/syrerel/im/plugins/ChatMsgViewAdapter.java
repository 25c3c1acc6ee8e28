/*
 * Binds a linked list of ChatMsgEntity messages to a ListView, inflating a left or right bubble
 * row per item and choosing the body by message prefix: "admsattach:" JSON attachments, "admsmap:"
 * JSON locations shown in a WebView, or plain text run through ExpressionUtil. Attachment rows
 * open images, play audio with one shared MediaPlayer, or hand other files to a system viewer.
 * When no cached copy exists, a file is first downloaded through Http3 into a cache named by the
 * path's hashCode. getView and playLocalFile share playback state through playmap, isplayend,
 * current and allplay, so a row rebound during playback keeps its stop icon. Long presses on a
 * message body can open a resend dialog.
 */
package com.syrerel.im.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.im.ImUtils;
import com.syrerel.im.view.ChatView;
import com.syrerel.im.view.ShowImg;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.comm.BaiduMapsView;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.Http3;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

public class ChatMsgViewAdapter extends BaseAdapter {

	/**
	 * Pattern handed to ExpressionUtil.getExpressionString for text messages; it matches "f" plus
	 * f000 to f099, or f100 to f107.
	 */
	public static String ADMS_CRM_ZZ = "f0[0-9]{2}|f10[0-7]";

	public static int PHONE_WIDTH = 0;
	public static int PHONE_HEIGHT = 0;

	private int IS_PLAY = 11;
	/**
	 * The one player shared by all rows; playLocalFile stops it if it is playing before starting
	 * another file, and it is set to null after a stop or on completion.
	 */
	private MediaPlayer mMediaPlayer = null;
	private Gson gson = null;
	/**
	 * Play icon of the row that last started playback; playLocalFile compares it with the tapped
	 * icon to tell a repeat tap (stop) from a tap on another row (switch).
	 */
	private ImageView current = null;
	private ListView lv = null;
	private HashMap<Integer, ImageView> allplay = new HashMap<Integer, ImageView>();
	/**
	 * Holds under playkey the tag, such as "leftplay3", of the icon whose file started last;
	 * getView shows the stop icon on the row whose tag matches while isplayend is false.
	 */
	private HashMap<String, String> playmap = new HashMap<String, String>();
	private String playkey = "isplay";
	/**
	 * False from the moment a file starts until a repeat tap stops it or it finishes, so rebinding
	 * rows can tell whether the stored tag is still playing.
	 */
	private boolean isplayend = true;
	/**
	 * Xh value of the message that gets the history marker; only a non-empty exact match shows it.
	 */
	private String history = "";
	private int temp_his = 0;
	/**
	 * When true each row shows the sender name; otherwise the name view is hidden.
	 */
	public boolean isGroupChat = false;

	/**
	 * coll is kept by reference, so later changes to that list are what getCount and getView read.
	 */
	public ChatMsgViewAdapter(Context context, LinkedList<ChatMsgEntity> coll,
			ListView liv, String his) {
		this.context = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
		gson = new Gson();
		lv = liv;
		history = his;
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	/**
	 * The position doubles as the id, so an id follows the slot rather than the message when
	 * messages are inserted ahead of others.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Item类型的总数
	 */
	public int getViewTypeCount() {
		return ITEMCOUNT;
	}

	private Context context;

	private LinkedList<ChatMsgEntity> coll;

	private LayoutInflater mInflater;

	private static final int ITEMCOUNT = 2;

	/**
	 * Holders of the most recently inflated left and right rows; getView works with its own local
	 * holder.
	 */
	ViewHolder rightHolder = null;
	ViewHolder leftHolder = null;

	/**
	 * Inflates a new left-hand row on every call and records its root in myView, which getView
	 * returns.
	 */
	private ViewHolder getLeft() {
		View view = mInflater.inflate(R.layout.chatting_item_msg_text_left,
				null);
		leftHolder = getViewHolder(view);
		leftHolder.myView = view;
		return leftHolder;
	}

	private ViewHolder getRight() {
		View view = mInflater.inflate(R.layout.chatting_item_msg_text_right,
				null);
		rightHolder = getViewHolder(view);
		rightHolder.myView = view;

		return rightHolder;
	}

	/**
	 * Looks up every child that getView touches. Both row layouts must define these ids, since
	 * tvSendTime, tvUserName, icon, history, filetext and filemap are used before getView's try
	 * block, where a missing one would throw out of getView.
	 */
	private ViewHolder getViewHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.tvSendTime = (TextView) convertView
				.findViewById(R.id.tv_sendtime);
		viewHolder.tvUserName = (TextView) convertView
				.findViewById(R.id.tv_username);
		viewHolder.tvContent = (TextView) convertView
				.findViewById(R.id.tv_chatcontent);
		viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_userhead);
		viewHolder.history = (ImageView) convertView.findViewById(R.id.history);
		viewHolder.file = (LinearLayout) convertView.findViewById(R.id.file);
		viewHolder.fileimg = (ImageView) convertView.findViewById(R.id.fileimg);
		viewHolder.fileplay = (ImageView) convertView
				.findViewById(R.id.fileplay);
		viewHolder.filemap = (WebView) convertView.findViewById(R.id.filemap);
		viewHolder.maplayout = (LinearLayout) convertView
				.findViewById(R.id.maplayout);
		viewHolder.mapprogress = (TextView) convertView
				.findViewById(R.id.mapprogress);
		viewHolder.filetext = (TextView) convertView.findViewById(R.id.filetext);
		viewHolder.filesize = (TextView) convertView.findViewById(R.id.filesize);

		return viewHolder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getMsgType true selects the left layout. The click listeners also capture this flag to
		// choose between fetching json.text from the server and opening json.path.
		final ChatMsgEntity entity = coll.get(position);
		boolean isComMsg = entity.getMsgType();
		ViewHolder viewHolder = null;

		if (isComMsg) {
			viewHolder = getLeft();
		} else {
			viewHolder = getRight();
		}

		final ViewHolder holder = viewHolder;

		holder.isComMsg = isComMsg;

		// The static map loads asynchronously. The progress text shows while a page loads; on a
		// load error the WebView is hidden and the location drawable is shown in fileimg.
		viewHolder.filemap.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				holder.mapprogress.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				holder.mapprogress.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				holder.fileimg.setVisibility(View.VISIBLE);
				holder.fileimg.setBackgroundResource(R.drawable.crm_location);
				view.setVisibility(View.GONE);
			}

		});

		viewHolder.tvSendTime.setText(entity.getDate());
		if(isGroupChat){
			viewHolder.tvUserName.setText(entity.getName());
		}else{
			viewHolder.tvUserName.setVisibility(View.GONE);
		}
		// Room jids containing "@conference" go through ImUtils.getRes first, and the resulting id
		// picks the avatar from Imagers.
		String mUserid = entity.getJid();
		if(mUserid.indexOf("@conference")>-1){
			mUserid = ImUtils.getRes(mUserid);
		}
		viewHolder.icon.setBackgroundDrawable(new BitmapDrawable(Imagers.getUserPhoto(mUserid, context.getResources())));
		viewHolder.filetext.setVisibility(View.VISIBLE);
		// The length check keeps rows with an empty Xh unmarked when history is also empty.
		if (history.equals(entity.getXh())
				&& entity.getXh().length() > 0) {
			viewHolder.history.setVisibility(View.VISIBLE);
		} else {
			viewHolder.history.setVisibility(View.GONE);
		}
		// Any failure from here, such as malformed JSON after a prefix, is printed, and the row is
		// still returned with whatever was set so far.
		try {
			// 文件
			final String nr = entity.getMessage();
			String path_ = "";
			// The play button bound last at each position is kept so stopAll can reset its icon.
			// Rebinding the same position replaces it.
			allplay.put(position, viewHolder.fileplay);
			if (nr.startsWith("admsattach:{")) {
				viewHolder.file.setVisibility(View.VISIBLE);
				viewHolder.fileimg.setVisibility(View.VISIBLE);
				viewHolder.fileplay.setVisibility(View.VISIBLE);
				viewHolder.filesize.setVisibility(View.VISIBLE);
				viewHolder.maplayout.setVisibility(View.GONE);
				viewHolder.tvContent.setVisibility(View.GONE);

				// substring(11) drops the 11 characters of "admsattach:", so Gson parses from the
				// opening brace.
				final ChatJson json = gson.fromJson(
						nr.substring(11, nr.length()), ChatJson.class);
				// 文件
				String type_ = json.type.toLowerCase();
				path_ = json.text;
				// Looks for a drawable named after the lowercased extension, e.g. "mp3".
				// getIdentifier returns 0 when none exists, and the branches below then fall back
				// to R.drawable.file.
				int imgid = context.getResources().getIdentifier(
						type_, "drawable", context.getPackageName());
				// Tag of the play icon whose file started last, or null when nothing has played
				// yet.
				String ff = "";
				if (playmap != null) {
					ff = playmap.get(playkey);
				}
				
				// Left rows hold json.text, a path appended to SacApp.getHost() for downloads. An
				// image with a non-empty path gets its thumbnail from the cache or a download;
				// audio and video with an empty path or "in" get no play button.
				if (isComMsg) {
					// 发生方
					if (path_ != null && !"".equals(path_)
							&& isImgFile(type_)) {
						viewHolder.fileplay.setVisibility(View.GONE);
						syncThumbImage(viewHolder.fileimg, json.text);
					} else if (isMusicFile(type_) || isVedioFile(type_)) {
						// 是音频的
						if (path_ == null || "".equals(path_)
								|| "in".equals(path_)) {
							viewHolder.fileplay.setVisibility(View.GONE);
						} else if (("leftplay" + position).equals(ff)
								&& !isplayend) {
							viewHolder.fileplay
									.setBackgroundResource(R.drawable.crm_stop);
						} else {
							viewHolder.fileplay
									.setBackgroundResource(R.drawable.crm_playl);
						}
						// The tag records side and position, e.g. "leftplay4"; playmap stores it,
						// and stopAll and playLocalFile read it to pick the left or right play
						// icon.
						viewHolder.fileplay.setTag("leftplay" + position);
						if (imgid >= 0 && imgid != 0) {
							viewHolder.fileimg.setBackgroundResource(imgid);
						} else {
							viewHolder.fileimg
									.setBackgroundResource(R.drawable.file);
						}
					} else {
						// 文件
						viewHolder.fileplay.setVisibility(View.GONE);
						viewHolder.fileplay.setTag("leftplay" + position);
						if (imgid >= 0 && imgid != 0) {
							viewHolder.fileimg.setBackgroundResource(imgid);
						} else {
							viewHolder.fileimg
									.setBackgroundResource(R.drawable.file);
						}
					}

				} else {
					// Right rows read the local file at json.path directly, scaled toward a
					// quarter of ChatView's width and height. If opening or decoding throws,
					// readBitmapAutoSize yields the error drawable.
					if (isImgFile(type_)) {
						// 图片特殊处理
						Bitmap bit = readBitmapAutoSize(json.path,
								ChatView.PHONE_WIDTH / 4, ChatView.PHONE_HEIGHT / 4);
						viewHolder.fileimg.setBackgroundDrawable(new BitmapDrawable(
								bit));
						viewHolder.fileplay.setVisibility(View.GONE);
					} else if (isMusicFile(type_) || isVedioFile(type_)) {
						// 是音频的
						if (("rightplay" + position).equals(ff) && !isplayend) {
							viewHolder.fileplay
									.setBackgroundResource(R.drawable.crm_stop);
						} else {
							viewHolder.fileplay
									.setBackgroundResource(R.drawable.crm_playr);
						}
						viewHolder.fileplay.setTag("rightplay" + position);
						// Setting resource 0 clears the background, and the next line replaces it
						// with the generic file icon.
						viewHolder.fileimg.setBackgroundResource(imgid);
						if (imgid < 0 || imgid == 0) {
							viewHolder.fileimg.setBackgroundResource(R.drawable.file);
						}
					} else {
						// 文件
						viewHolder.fileplay.setVisibility(View.GONE);
						viewHolder.fileimg.setBackgroundResource(imgid);
						if (imgid < 0 || imgid == 0) {
							viewHolder.fileimg.setBackgroundResource(R.drawable.file);
						}
					}
				}
				// Images and amr clips show no file name; every other attachment shows json.name.
				if (isImgFile(type_) || "amr".equals(type_)) {
					viewHolder.filetext.setVisibility(View.GONE);
				} else {
					viewHolder.filetext.setText(json.name);
				}
				viewHolder.filesize.setText(json.size);
				final ImageView fiv = viewHolder.fileplay;
				// Clicks read json, type_ and isComMsg from this bind. Left rows go through the
				// caches (images via the cached thumbnail); right rows open json.path directly.
				viewHolder.file.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {

						String path_ = json.text;
						if (isComMsg) {
							// 发生方
							if (isImgFile(type_)) {
								showLocalImg(path_);
							} else {
								downFile(path_, type_, fiv);
								AdmsLog.d("2type_:" + type_ + "entity:"
										+ entity + "fiv:" + fiv + "arg0:" + arg0
										+ "json.text:" + json.text);
							}
						} else {
							String localpath = json.path;
							openFile(type_, localpath, fiv);
							AdmsLog.d("1type_:" + type_ + "localpath:"
									+ localpath + "fiv:" + fiv);
						}
					}
				});
			} else if (nr.startsWith("admsmap:{")) {
				viewHolder.file.setVisibility(View.VISIBLE);
				viewHolder.fileplay.setVisibility(View.GONE);
				viewHolder.fileimg.setVisibility(View.GONE);
				viewHolder.filesize.setVisibility(View.GONE);
				viewHolder.tvContent.setVisibility(View.GONE);
				viewHolder.maplayout.setVisibility(View.VISIBLE);
				// substring(8) strips "admsmap:". x and y reach both the map URL builder and
				// showMap as strings.
				final LocationJson json = gson.fromJson(
						nr.substring(8, nr.length()), LocationJson.class);
				// Map size is a share of the screen: on a 1080x1920 screen, 38% and 12% give 410
				// by 230, loaded at zoom 16.
				int width = AdmsApp.SCREEN_WIDTH * 38 / 100;
				int height = AdmsApp.SCREEN_HEIGHT * 12 / 100;
				String mapUrl = BaiduMapsView.getMapUrl(json.x, json.y, width,
						height, 16);

				viewHolder.filemap.loadUrl(mapUrl);
				// Returning true consumes every touch, so the WebView neither scrolls nor follows
				// links; a release opens the full map.
				viewHolder.filemap.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							showMap(json.x, json.y);
						}
						return true;
					}
				});
				viewHolder.filetext.setText("我在这里：[" + json.dz + "]");
				viewHolder.file.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						showMap(json.x, json.y);
					}
				});
			} else {
				viewHolder.file.setVisibility(View.GONE);
				viewHolder.tvContent.setVisibility(View.VISIBLE);
				SpannableString spannableString = ExpressionUtil
						.getExpressionString(context, nr, ADMS_CRM_ZZ);
				viewHolder.tvContent.setText(spannableString);
				// Group notices appear as a bare line in the time slot. Name, avatar and bubble
				// are hidden, and substring(12) drops the first 12 characters, one more than the
				// length of "groupNotify".
				if (entity.getMessage().toString().trim()
						.startsWith("groupNotify")) {
					viewHolder.tvUserName.setVisibility(View.GONE);
					viewHolder.icon.setVisibility(View.GONE);
					viewHolder.tvContent.setVisibility(View.GONE);
					viewHolder.tvSendTime.setText(spannableString.toString()
							.substring(12, spannableString.toString().length()));
				}
				// 内容背景处理
				if (isComMsg) {
					viewHolder.tvContent
							.setBackgroundResource(R.drawable.chatfrom_bg);
				} else {
					viewHolder.tvContent.setBackgroundResource(R.drawable.chatto_bg);
				}
			}
			// 文件长按事件
			if (viewHolder.file.getVisibility() == View.VISIBLE) {
				if (isComMsg) {
					if (nr.startsWith("admsmap:{")) {
						viewHolder.file
								.setOnLongClickListener(new View.OnLongClickListener() {
									public boolean onLongClick(View v) {
										showReSend(nr);
										return true;
									}
								});
					}
					if (nr.startsWith("admsattach:{")) {
						if (path_ != null && !"".equals(path_)
								&& !"in".equals(path_)) {
							// The JSON is parsed again so that path can be set to json.text before
							// json.tostring() is handed to showReSend.
							final ChatJson json = gson.fromJson(
									nr.substring(11, nr.length()),
									ChatJson.class);
							json.path = path_;
							viewHolder.file
									.setOnLongClickListener(new View.OnLongClickListener() {
										public boolean onLongClick(View v) {
											showReSend(json.tostring());
											return true;
										}
									});
						}
					}
				} else {
					viewHolder.file
							.setOnLongClickListener(new View.OnLongClickListener() {
								public boolean onLongClick(View v) {
									showReSend(nr);
									return true;
								}
							});
				}
			}
			// 文本长按
			if (viewHolder.tvContent.getVisibility() == View.VISIBLE) {
				viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						showReSend(nr);
						return true;
					}
				});
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return viewHolder.myView;
	}

	/**
	 * Matching is exact and case-sensitive, so callers pass the extension already lowercased, as
	 * getView does.
	 */
	public boolean isImgFile(String type) {
		boolean flag = false;
		if ("jpg".equals(type) || "jpeg".equals(type) || "png".equals(type)
				|| "gif".equals(type) || "bmp".equals(type)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Video types only decide the play button in getView; openFile and downFile send them to the
	 * system viewer.
	 */
	public boolean isVedioFile(String type) {
		boolean flag = false;
		if ("avi".equals(type) || "rm".equals(type) || "rmvb".equals(type)
				|| "flv".equals(type)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * amr, mp3, wma, wav and aac count as audio; only these go to the in-app MediaPlayer in
	 * openFile and downFile.
	 */
	public boolean isMusicFile(String type) {
		boolean flag = false;
		if ("amr".equals(type) || "mp3".equals(type) || "wma".equals(type)
				|| "wav".equals(type) || "aac".equals(type)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Same dispatch as openFile, except that images go through showLocalImg, which opens the
	 * hashed cache copy instead of the given path.
	 */
	public void openIntentFile(String type_, String localpath, ImageView iv) {
		if (isMusicFile(type_)) {
			// 音频文件
			playLocalFile(localpath, iv);
		} else if (isImgFile(type_)) {
			showLocalImg(localpath);
		} else {
			playWithSystem(localpath);
		}
	}

	/**
	 * Chooses how a local file is opened: audio in-app, images in ShowImg with the path as given,
	 * anything else via playWithSystem.
	 */
	public void openFile(String type_, String localpath, ImageView iv) {
		if (isMusicFile(type_)) {
			// 音频文件
			playLocalFile(localpath, iv);
		} else if (isImgFile(type_)) {
			openFileImg(localpath);
		} else {
			playWithSystem(localpath);
		}
	}

	public void getIntentFile(View v, String path, String type,
			ChatMsgEntity entity, ImageView iv) {
	}

	/**
	 * The cache name matches syncThumbImage's, so this opens the thumbnail downloaded for the same
	 * server path. hashCode can be negative, giving names like "-42_.png".
	 */
	private void showLocalImg(String filepath) {

		String file = Apath.getIm("/img/") + filepath.hashCode() + "_.png";
		Intent intent = new Intent(context, ShowImg.class);
		intent.putExtra("filepath", file);
		context.startActivity(intent);
	}

	// 显示图片
	public void openFileImg(String filepath) {
		Intent intent = new Intent(context, ShowImg.class);
		intent.putExtra("filepath", filepath);
		context.startActivity(intent);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context. The MIME type
	 * from FileUtils picks which installed app handles the file, and any exception, including no
	 * matching app, shows a toast.
	 */
	private void playWithSystem(String filepath) {
		try {
			File file = new File(filepath);
			if (!file.exists()) {
				showText("文件不存在！");
			} else {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String type = FileUtils.getMIMEType(file);
				intent.setDataAndType(Uri.fromFile(file), type);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			showText("播放失败");
		}
	}

	private String getmapUrl(String x, String y) {
		String mapUrl = "http://maps.google.com/maps/api/staticmap?center="
				+ x
				+ ","
				+ y
				+ "&format=jpg&zoom=15&size=270x100&maptype=roadmap&markers=color:red|label:A|"
				+ y + "," + x + "&sensor=false";
		return mapUrl;
	}

	/**
	 * Works as a toggle per icon: a tap on the icon that is playing stops it, and a tap on another
	 * icon stops the current file and starts this one.
	 */
	private void playLocalFile(String filepath, ImageView iv) {
		try {
			File file = new File(filepath);
			if (!file.exists()) {
				showText("文件不存在！");
				return;
			}
			// 同时只能播放一个
			stopAll();
			final ImageView iiv = iv;
			final String flag = iv.getTag() == null ? "" : (String) iv.getTag();
			// Stops only when a different icon was tapped; on a repeat tap the player keeps
			// running, so the next check takes the stop branch.
			if (current != iv) {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}

			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				isplayend = true;
				if (flag.startsWith("leftplay")) {
					iv.setBackgroundResource(R.drawable.crm_playl);
				} else {
					iv.setBackgroundResource(R.drawable.crm_playr);
				}
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} else {
				// prepare() is synchronous, so a slow file blocks here and an unreadable one
				// throws into the catch, which shows a retry toast.
				current = iv;
				iv.setBackgroundResource(R.drawable.crm_stop);
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(filepath);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				isplayend = false;
				// Storing the tag lets getView restore the stop icon if this row is rebound while
				// playing.
				playmap.put(playkey, (String) iv.getTag());
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// On completion the icon and isplayend are reset and the player is released.
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						// Clears the field only if no newer player has replaced it since this one
						// started.
						if (mMediaPlayer == mp) {
							mMediaPlayer = null;
						}
						if (flag.startsWith("leftplay")) {
							iiv.setBackgroundResource(R.drawable.crm_playl);
						} else {
							iiv.setBackgroundResource(R.drawable.crm_playr);
						}
						isplayend = true;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			showText("播放失败,请重试！");
		}

	}

	/**
	 * Shows the resend prompt anchored to the bottom of the screen with the popstyle animation;
	 * the cancel button dismisses it.
	 */
	private void showReSend(String nr) {
		AlertDialog dialog = new AlertDialog.Builder(context).setIcon(
				R.drawable.icon).setTitle("是否重新发?").setNeutralButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		final Window window = dialog.getWindow();
		// 设置dialog显示在底部
		window.setGravity(Gravity.BOTTOM);
		// 此处可以设置dialog显示的动画效果
		window.setWindowAnimations(R.style.popstyle);
		dialog.show();
	}

	/**
	 * Splits a "key=value;key=value" line into a table. Pieces without exactly one "=" are
	 * dropped, and a repeated key keeps its last value, e.g. "a=1;b;c=2=3;a=4" gives {a=4}.
	 */
	private Hashtable<String, String> getHander(String line) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		String[] ones = line.trim().split(";");
		for (int i = 0; i < ones.length; i++) {
			String[] twos = ones[i].split("=");
			if (twos.length == 2) {
				ht.put(twos[0], twos[1]);
			}
		}
		return ht;
	}

	/**
	 * 保持图片原有大小，或根据宽高输出
	 * 
	 * @param filePath 图片路径
	 * @param outWidth 图片宽度
	 * @param outHeight 图片高度
	 * @return 返回计算得到的Bitmap位图
	 */
	public Bitmap readBitmapAutoSize(String filePath, int outWidth, int outHeight) {
		// bitmap starts as the error drawable, so an exception while opening or decoding still
		// returns a picture; both streams are closed in finally.
		FileInputStream fs = null;
		BufferedInputStream bs = null;
      	Bitmap	bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.error);
		try {
			fs = new FileInputStream(filePath);
			bs = new BufferedInputStream(fs);
			BitmapFactory.Options options = setBitmapOption(filePath, outWidth,
					outHeight);
			bitmap = BitmapFactory.decodeStream(bs, null, options);
		} catch (Exception e) {
			e.printStackTrace();
			AdmsLog.d("图片显示出问题了：："+e.getMessage());
		} finally {
			try {
				if (bs != null) {
					bs.close();
				}
				if (fs != null) {
					fs.close();
				}
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	/**
	 * 创建bitmap的配置
	 * 
	 * @param file 图片路径
	 * @param width 图片宽度
	 * @param height 图片高度
	 * @return 返回计算得到的Options
	 */
	@SuppressWarnings("deprecation")
	private BitmapFactory.Options setBitmapOption(String file, int width,
			int height) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		opt.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		opt.inScaled = true;

		BitmapFactory.decodeFile(file, opt);
		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;
		opt.inDither = false;
		// RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 1;

		if (outWidth != 0 && outHeight != 0 && width != 0 && height != 0) {
			int sampleSize = (outWidth / width + outHeight / height) / 2;
			opt.inSampleSize = sampleSize;
		}

		opt.inJustDecodeBounds = false;

		return opt;
	}

	private void showText(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public void showMap(String x, String y) {
		Intent mIntent = new Intent();
		mIntent.putExtra("X", x);
		mIntent.putExtra("Y", y);
		mIntent.setClass(context, BaiduMapsView.class);
		context.startActivity(mIntent);
	}

	/**
	 * Resets every tracked play icon to its side's play image; icons with no tag, or a tag not
	 * starting with "leftplay", get the right-hand image.
	 */
	private void stopAll() {
		for (ImageView iv : allplay.values()) {
			if (iv != null) {
				String flag = iv.getTag() == null ? "" : (String) iv.getTag();
				if (flag.startsWith("leftplay")) {
					iv.setBackgroundResource(R.drawable.crm_playl);
				} else {
					iv.setBackgroundResource(R.drawable.crm_playr);
				}
			}
		}
	}

	/**
	 * The cache name is the server path's hashCode plus the type, e.g. "12345_.mp3" under /file/.
	 * A cached file opens at once; otherwise it is downloaded from SacApp.getHost() plus the path
	 * into that name and opened when Http3 calls mBack with the file path.
	 */
	public void downFile(String filepath, final String type, final ImageView iv) {
		String cahcepath = Apath.getIm("/file/") + filepath.hashCode() + "_."
				+ type;
		File f = new File(cahcepath);
		if (f.exists()) {
			if (isMusicFile(type)) {
				iv.setVisibility(View.VISIBLE);
				// 音频文件
				playLocalFile(cahcepath, iv);
			} else if (isImgFile(type)) {
				openFile(type, cahcepath, iv);
			} else {
				// android系统的播放器播放
				playWithSystem(cahcepath);
			}
		} else {
			Http3.HttpInterface mface = new Http3.HttpInterface() {

				public void mBack(final String result) {
					// The Handler is created inside mBack, so the open is posted to the looper of
					// the thread that calls mBack.
					new Handler().post(new Runnable() {
						public void run() {
							if (isMusicFile(type)) {
								iv.setVisibility(View.VISIBLE);
								// 音频文件
								playLocalFile(result, iv);
							} else if (isImgFile(type)) {
								openFile(type, result, iv);
							} else {
								// android系统的播放器播放
								playWithSystem(result);
							}
						}
					});
				}

				public void mError(String message) {
					AdmsLog.e(message);
				}

				public void mWrite(OutputStream os) {
				}

				public void mInfos(String message) {
				}
			};
			String url = SacApp.getHost() + filepath;
			Http3.getFile(url, mface, cahcepath);
		}
	}

	/**
	 * Shows a left-side image thumbnail from the /img/ cache, downloading it there first when
	 * absent, scaled toward a quarter of ChatView's width and a fifth of its height. A cached file
	 * is set as the image bitmap; a downloaded one is set as the background.
	 */
	@SuppressWarnings("deprecation")
	private void syncThumbImage(final ImageView tag, final String filePath) {
		String cahcepath = Apath.getIm("/img/") + filePath.hashCode() + "_."
				+ "png";
		File f = new File(cahcepath);
		if (f.exists()) {
			Bitmap bit = readBitmapAutoSize(cahcepath, ChatView.PHONE_WIDTH / 4,
					ChatView.PHONE_HEIGHT / 5);
			tag.setImageBitmap(bit);
		} else {
			Http3.HttpInterface mface = new Http3.HttpInterface() {

				public void mBack(final String result) {
					new Handler().post(new Runnable() {
						public void run() {
							// 图片特殊处理
							Bitmap bit = readBitmapAutoSize(result,
									ChatView.PHONE_WIDTH / 4, ChatView.PHONE_HEIGHT / 5);
							tag.setBackgroundDrawable(new BitmapDrawable(bit));
						}
					});
				}

				public void mError(String message) {
					AdmsLog.e(message);
				}

				public void mWrite(OutputStream os) {
				}

				public void mInfos(String message) {
				}
			};
			String url = SacApp.getHost() + filePath;
			Http3.getFile(url, mface, cahcepath);
		}
	}

	/**
	 * One holder per inflated row: myView is the row root that getView returns, and isComMsg
	 * records which side's layout it came from.
	 */
	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView icon;
		public ImageView history = null;
		public boolean isComMsg = true;
		public LinearLayout file = null;
		public ImageView fileimg = null;
		public ImageView fileplay = null;
		public WebView filemap = null;
		public LinearLayout maplayout = null;
		public TextView mapprogress = null;
		public TextView filetext = null;
		public TextView filesize = null;
		private View myView = null;
	}
}
