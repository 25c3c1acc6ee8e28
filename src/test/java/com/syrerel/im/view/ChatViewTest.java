/*
 * Drives ChatView under Robolectric between the app's account zhang and a second Smack client li,
 * covering faces, rooms, pictures, voice, files, locations and history. setUp writes both accounts
 * into the app server's data folder and points Config and SacApp at it. Each test makes li first,
 * logs zhang in through Xmpp and opens the view with open(). It then checks the list adapter, what
 * li's PacketCollector receives and the records the server keeps in im/messages.json. The helpers
 * at the end fake touches and tool taps, write pictures, answer Geocoder and read the saved
 * records.
 */
package com.syrerel.im.view;

import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrerel.im.ImManager;
import com.syrerel.im.ImProvider;
import com.syrerel.im.ImUtils;
import com.syrerel.im.Xmpp;
import com.syrerel.im.entry.Groups;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.AdmsFileManager;
import com.syrerel.im.plugins.ChatMsgEntity;
import com.syrerel.im.plugins.FileUtil;
import com.syrerel.im.plugins.GifView;
import com.syrerel.im.plugins.ImageCrop;
import com.syrerel.im.plugins.Imagers;
import com.syrerel.rice.Config;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.BaiduMapsView;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.Steps;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** ChatView between the app's user zhang and li, a second XMPP client, on prosody of this machine and the stub app server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatViewTest {
	/**
	 * Serves the app's HTTP side from its data folder: files written there are what the app reads,
	 * and uploads are stored there under the name sent back in the message's text field.
	 */
	private AppServer server;
	/**
	 * Stays null in tests that never make a second client, which is why tearDown checks it.
	 */
	private XMPPConnection li;

	@Before
	public void setUp() throws Exception {
		server = new AppServer(); // users of its own: other IM tests on this XMPP server log in as u1 and would take over the session
		// The accounts the server knows, written before any test logs in.
		Files.write(new File(server.data, "users.json").toPath(),
				"[{\"userid\":\"zhang\",\"password\":\"p1\",\"name\":\"张三\"},{\"userid\":\"li\",\"password\":\"p2\",\"name\":\"李四\"}]".getBytes("UTF-8"));
		// Both the client setting and SacApp's host point at the same server; the upload-failure
		// loop later changes only SacApp's host.
		Config.setValue("client", server.address);
		SacApp.setHost(server.address);
	}

	@After
	public void tearDown() {
		// The history test makes no client, so li may be null here.
		if (li != null) li.disconnect();
		ImManager.Im.close();
		server.close();
	}

	@Test
	public void textGoesBothWaysWithFacesAndCountsUnreadWhileClosed() throws Exception {
		// li connects before zhang logs in, as Xmpp.client's note on Smack initialization
		// requires.
		li = Xmpp.client("li", "p2");
		Xmpp.login("zhang", "p1");
		Users peer = user("li", "li@127.0.0.1", "李四", "0");
		ImProvider.insertUser(new Vector<Users>(List.of(peer))); // as the roster stores the contact
		// Made before anything is sent, so it holds every chat message li receives; nextResult
		// reads them in order.
		PacketCollector got = li.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		Chat toZhang = li.getChatManager().createChat("zhang@127.0.0.1", null);
		toZhang.sendMessage("在吗");
		// The count reaches 1 only because no ChatView for li is open; opening one just below
		// resets it to 0.
		waitFor(() -> ImProvider.getUser("li").unread == 1); // no chat open
		ChatView chat = open(peer);
		assertEquals(0, ImProvider.getUser("li").unread);

		EditText edit = chat.findViewById(R.id.chat_editmessage);
		chat.findViewById(R.id.chat_send).performClick(); // empty: nothing is sent
		// The + button shows the face pages, six children of the flipper.
		chat.findViewById(R.id.cadd).performClick();
		ViewFlipper pages = chat.findViewById(R.id.hide_viewflipper2);
		assertEquals(6, pages.getChildCount());
		edit.setText("你好");
		edit.setSelection(2); // typed: the cursor after the text
		// Page 0, cell 1 inserts f001 at the cursor, so the field now reads 你好f001.
		tap(chat, 0, 1);
		touch(chat, MotionEvent.ACTION_DOWN, 100, 0); // a swipe to the right: back from the first page wraps to the sixth
		touch(chat, MotionEvent.ACTION_MOVE, 200, 10);
		touch(chat, MotionEvent.ACTION_UP, 300, 20);
		assertEquals(5, pages.getDisplayedChild());
		// Page 5, cell 6 adds f106 after f001; cell 7 lies past the last face and adds nothing, as
		// the assertion shows.
		tap(chat, 5, 6);
		tap(chat, 5, 7); // past the last face
		assertEquals("你好f001f106", edit.getText().toString());
		// 你好f001f106 becomes 你好f001 in one tap, leaving a single ImageSpan.
		tap(chat, 5, 20); // delete key: the whole face
		assertEquals("你好f001", edit.getText().toString());
		assertEquals(1, faces(edit.getText()));
		// Sending adds one row, delivers the same body to li, gets the server to save it as
		// sender, jid and text, and clears the field.
		chat.findViewById(R.id.chat_send).performClick();
		ListView list = chat.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("你好f001", ((Message) got.nextResult(5000)).getBody());
		assertEquals("zhang li@127.0.0.1 你好f001", saved(0));
		assertEquals("", edit.getText().toString());

		// li's reply with two face codes lands in the open chat as the second row; unread stays 0
		// because the chat is open.
		toZhang.sendMessage("收到f002f003");
		waitFor(() -> list.getAdapter().getCount() == 2);
		ChatMsgEntity mine = (ChatMsgEntity) list.getAdapter().getItem(0), theirs = (ChatMsgEntity) list.getAdapter().getItem(1);
		// getMsgType is false for zhang's own message, named 我, and true for the incoming one,
		// named after the contact.
		assertFalse(mine.getMsgType());
		assertEquals("我", mine.getName());
		assertTrue(theirs.getMsgType());
		assertEquals("李四", theirs.getName());
		// A null convertView makes the adapter build the row fresh, so the span count is that of
		// the rendered text.
		TextView text = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_chatcontent);
		assertEquals(2, faces((Spanned) text.getText()));
		assertEquals(0, ImProvider.getUser("li").unread);
	}

	@Test
	public void groupTextGoesThroughTheRoomWithTheSendersAvatar() throws Exception {
		li = Xmpp.client("li", "p2");
		// A room name taken from the clock, so repeated runs never join a room left on the server.
		String roomJid = "chat" + System.currentTimeMillis() + "@conference.127.0.0.1";
		MultiUserChat room = new MultiUserChat(li, roomJid);
		room.join("li"); // creates it (Smack 3.2's create() misses prosody's 201 among other status codes)
		// Submitting an empty form accepts the default configuration, which unlocks the new room
		// for others to join.
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		Xmpp.login("zhang", "p1");
		// Rooms are passed with yhlx "1" and the part of the jid before @ as user id; people in
		// these tests use "0".
		Users group = user(roomJid.split("@")[0], roomJid, "项目群", "1");
		// Both the Users row and this Groups row are stored before mRoom.jojin() is called.
		Groups g = new Groups();
		g.ssyh = "zhang";
		g.zmc = group.name;
		g.qzjid = roomJid;
		g.zlb = "2";
		g.qzzt = "0";
		ImProvider.insertUser(new Vector<Users>(List.of(group))); // the room as the roster stores it
		ImProvider.addGroup(new Vector<Groups>(List.of(g)));
		ImManager.Im.mRoom.jojin(); // joined as after the roster
		// An 8×8 bitmap saved under li's name; the row later shows a background 8 wide, so it
		// loaded this file for the sender li.
		Imagers.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "li");
		ChatView chat = open(group);
		((EditText) chat.findViewById(R.id.chat_editmessage)).setText("大家好f003");
		chat.findViewById(R.id.chat_send).performClick();
		ListView list = chat.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 1); // the room's echo
		Message m;
		while ((m = room.nextMessage(5000)).getBody() == null) { } // notices of the room first
		assertEquals("大家好f003", m.getBody());
		// Room messages are saved with the room's jid as toJid.
		assertEquals("zhang " + roomJid + " 大家好f003", saved(0));
		room.sendMessage("欢迎f004");
		waitFor(() -> list.getAdapter().getCount() == 2);
		ChatMsgEntity mine = (ChatMsgEntity) list.getAdapter().getItem(0), theirs = (ChatMsgEntity) list.getAdapter().getItem(1);
		// li's row is named li, the nickname it joined with, not its display name.
		assertEquals("我 false", mine.getName() + " " + mine.getMsgType());
		assertEquals("li true", theirs.getName() + " " + theirs.getMsgType());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("li", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
		assertEquals(8, ((BitmapDrawable) row.findViewById(R.id.iv_userhead).getBackground()).getBitmap().getWidth()); // li's avatar
		room.leave();
	}

	@Test
	public void pictureIsShrunkUploadedAndTheOtherSideOpensIt() throws Exception {
		li = Xmpp.client("li", "p2");
		Xmpp.login("zhang", "p1");
		ChatView chat = open(user("li", "li@127.0.0.1", "李四", "0"));
		PacketCollector got = li.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// The MediaScanner below answers for the media authority that the camera flow and the
		// gallery lookups use.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		tool(chat, 0); // 拍照
		Intent camera = shadowOf(chat).getNextStartedActivity();
		// The camera intent's EXTRA_OUTPUT is the file the picture must appear in; picture()
		// writes it before the result comes back.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(shot);
		// An OK result with no data: the view goes on with the file it asked for and starts an
		// activity carrying that path.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(shot.getPath(), shadowOf(chat).getNextStartedActivity().getStringExtra("path"));
		tool(chat, 1); // 图片: the gallery
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/9"))); // gone from the gallery
		assertEquals("no found", ShadowToast.getTextOfLatestToast());
		// A file: uri for the same picture gets through and starts ImageCrop with it.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		Intent crop = shadowOf(chat).getNextStartedActivity();
		ImageCrop ic = Robolectric.buildActivity(ImageCrop.class, crop).setup().get();
		TextView size = ic.findViewById(R.id.size);
		// ImageCrop shows the file's size in FileUtil's format; after ys and fs the result file is
		// smaller and the label shows the new size.
		assertEquals(new FileUtil().FormetFileSize(shot.length()), size.getText().toString());
		ic.findViewById(R.id.ys).performClick(); // 压缩
		ic.findViewById(R.id.fs).performClick();
		File small = new File(shadowOf(ic).getResultIntent().getStringExtra("resultPath"));
		assertTrue(small.length() < shot.length());
		assertEquals(new FileUtil().FormetFileSize(small.length()), size.getText().toString());
		// Handing ImageCrop's result to the chat uploads and sends it: one row, a 发送成功！ toast and
		// an admsattach: message to li.
		shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, shadowOf(ic).getResultIntent());
		ListView list = chat.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
		String sent = ((Message) got.nextResult(5000)).getBody();
		// The body is admsattach: plus JSON: name, type and path of the local file, and text, the
		// name the server stored the upload under.
		JSONObject a = new JSONObject(sent.substring("admsattach:".length()));
		assertEquals(small.getName() + " jpg " + small.getPath(), a.getString("name") + " " + a.getString("type") + " " + a.getString("path"));
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(server.data, a.getString("text")).toPath()));

		li.getChatManager().createChat("zhang@127.0.0.1", null).sendMessage(sent); // the other side: zhang gets it
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		// The receiver caches the picture in Apath's img folder as the hash of the server name
		// plus _.png; an equal length means the download is done.
		File thumb = new File(Apath.getIm("/img/") + a.getString("text").hashCode() + "_.png");
		waitFor(() -> thumb.length() == small.length()); // downloaded
		row.findViewById(R.id.file).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(thumb, new File(open.getStringExtra("filepath")));
		// ShowImg is built from the intent the row's click started, with the cached file as
		// filepath.
		ShowImg show = Robolectric.buildActivity(ShowImg.class, open).setup().get();
		ImageView img = show.findViewById(R.id.img);
		// The matrix values are read before and after each gesture to measure pan (MTRANS_X/Y) and
		// zoom (MSCALE_X).
		float[] at = new float[9];
		img.getImageMatrix().getValues(at);
		// A one-finger drag from 100,100 to 150,130 must move the image by 50 and 30.
		img.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, 100, 100));
		img.dispatchTouchEvent(finger(MotionEvent.ACTION_MOVE, 150, 130)); // drag
		img.dispatchTouchEvent(finger(MotionEvent.ACTION_UP, 150, 130));
		float[] moved = new float[9];
		img.getImageMatrix().getValues(moved);
		assertEquals(at[Matrix.MTRANS_X] + 50, moved[Matrix.MTRANS_X], 0.01);
		assertEquals(at[Matrix.MTRANS_Y] + 30, moved[Matrix.MTRANS_Y], 0.01);
		img.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer goes down 40 px from the first, its index 1 shifted into the action;
		// moving it to 80 px doubles the distance and so the scale.
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40));
		img.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 80)); // pinch out: twice the distance
		float[] zoomed = new float[9];
		img.getImageMatrix().getValues(zoomed);
		assertEquals(moved[Matrix.MSCALE_X] * 2, zoomed[Matrix.MSCALE_X], 0.01);

		for (String host : new String[] { server.address + "/none", "127.0.0.1:1" }) { // refused (404), no server: the user is told
			SacApp.setHost(host);
			// Reset first, so a toast from the previous round cannot end the wait.
			ShadowToast.reset();
			// The same crop result again, now with a failing host, must end in the 上传失败 toast both
			// times.
			shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, shadowOf(ic).getResultIntent());
			waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void voiceIsRecordedSentAndPlayedOnTheOtherSide() throws Exception {
		li = Xmpp.client("li", "p2");
		Xmpp.login("zhang", "p1");
		ChatView chat = open(user("li", "li@127.0.0.1", "李四", "0"));
		PacketCollector got = li.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// Recordings go in Apath's yy folder; the test finds them by their .amr ending.
		File folder = new File(Apath.getIm("yy"));
		// addyy starts a recording at once and shows a popup holding ly_send and ly_cancle.
		chat.findViewById(R.id.addyy).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertTrue(pop.getContentView().findViewById(R.id.yy) instanceof GifView); // ly.gif: Robolectric decodes no Movie
		File[] voice = folder.listFiles((d, n) -> n.endsWith(".amr"));
		// The name is the user id, ImUtils's yyyyMMdd date and six more digits.
		assertTrue(voice.length == 1 && voice[0].getName().matches("zhang" + ImUtils.getDate("yyyyMMdd") + "\\d{6}\\.amr"));
		Files.write(voice[0].toPath(), "#!AMR\n0123456789".getBytes()); // what the microphone gave
		pop.getContentView().findViewById(R.id.ly_send).performClick();
		ListView list = chat.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		String sent = ((Message) got.nextResult(5000)).getBody();
		JSONObject a = new JSONObject(sent.substring("admsattach:".length()));
		assertEquals("amr", a.getString("type"));
		// The server keeps the bytes exactly as written to the recording.
		assertArrayEquals(Files.readAllBytes(voice[0].toPath()), Files.readAllBytes(new File(server.data, a.getString("text")).toPath()));

		Thread.sleep(1000); // a new second, a new name
		chat.findViewById(R.id.addyy).performClick(); // cancelled: the recording goes
		// The second recording is the .amr that isn't the first one; cancelling deletes it.
		File cancelled = folder.listFiles((d, n) -> n.endsWith(".amr") && !n.equals(voice[0].getName()))[0];
		pop.getContentView().findViewById(R.id.ly_cancle).performClick();
		waitFor(() -> !cancelled.exists());
		chat.findViewById(R.id.addyy).performClick();
		folder.listFiles((d, n) -> n.endsWith(".amr") && !n.equals(voice[0].getName()))[0].delete(); // recording failed
		pop.getContentView().findViewById(R.id.ly_send).performClick();
		// With its file gone, sending shows 发送失败，录音失败！ and sends nothing.
		waitFor(() -> "发送失败，录音失败！".equals(ShadowToast.getTextOfLatestToast()));

		// Captures the shadow of whichever MediaPlayer the view creates, and gives every source a
		// 1000 ms duration with no preparation delay.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		li.getChatManager().createChat("zhang@127.0.0.1", null).sendMessage(sent); // zhang gets it and plays it
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		ImageView play = row.findViewById(R.id.fileplay);
		// The play icon is crm_playl before playing and crm_stop once the player has started.
		assertEquals(R.drawable.crm_playl, shadowOf(play.getBackground()).getCreatedFromResId());
		row.findViewById(R.id.file).performClick();
		waitFor(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
		// Voice downloads go to Apath's /file/ folder as the hash of the server name plus _.amr,
		// and the player is given that file.
		String played = Apath.getIm("/file/") + a.getString("text").hashCode() + "_.amr"; // downloaded
		assertEquals(DataSource.toDataSource(played), player[0].getDataSource());
		assertEquals(voice[0].length(), new File(played).length());
		assertEquals(R.drawable.crm_stop, shadowOf(play.getBackground()).getCreatedFromResId());
	}

	@Test
	public void fileIsPickedUploadedAndOpenedOnTheOtherSide() throws Exception {
		li = Xmpp.client("li", "p2");
		Xmpp.login("zhang", "p1");
		ChatView chat = open(user("li", "li@127.0.0.1", "李四", "0"));
		PacketCollector got = li.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a storage card
		// docs holds the folders A and b and the files z.pdf and notes.doc; A holds 报告.txt.
		File top = new File(Environment.getExternalStorageDirectory(), "docs"), a = new File(top, "A");
		new File(top, "b").mkdirs();
		a.mkdirs();
		File report = new File(a, "报告.txt"); // a name the other side requests as the server gives it
		Files.write(report.toPath(), "季度报告".getBytes("UTF-8"));
		Files.write(new File(top, "z.pdf").toPath(), new byte[3]);
		Files.write(new File(top, "notes.doc").toPath(), new byte[3]);
		tool(chat, 2); // 文件
		Intent pick = shadowOf(chat).getNextStartedActivity();
		AdmsFileManager fm = Robolectric.buildActivity(AdmsFileManager.class, pick).setup().get();
		ListView files = fm.findViewById(R.id.listview);
		// Clicking docs enters it; folders are listed before files.
		files.performItemClick(null, names(files).indexOf("docs"), 0);
		assertEquals(List.of("A", "b", "notes.doc", "z.pdf"), names(files)); // folders first
		EditText filter = fm.findViewById(R.id.edit);
		// The filter ignores case: O keeps notes.doc, the only name with an o, and xyz leaves an
		// empty list.
		filter.setText("O");
		assertEquals(List.of("notes.doc"), names(files));
		filter.setText("xyz");
		assertEquals(List.of(), names(files));
		// up goes back to the parent folder, where docs is listed again.
		fm.findViewById(R.id.up).performClick();
		assertTrue(names(files).contains("docs"));
		files.performItemClick(null, names(files).indexOf("docs"), 0);
		files.performItemClick(null, 0, 0); // A
		assertEquals("A", ((TextView) fm.findViewById(R.id.chat_name)).getText().toString());
		files.performItemClick(null, 0, 0); // 报告.txt: asked, then picked
		// Confirming the dialog finishes the manager, with resultPath set to the chosen file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(fm::isFinishing);
		assertEquals(report.getPath(), shadowOf(fm).getResultIntent().getStringExtra("resultPath"));
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(fm).getResultIntent());
		// waitSent waits for the chat's own row, then li is given 5000 ms to have the message.
		String sent = ((Message) got.nextResult(waitSent(chat))).getBody();
		JSONObject at = new JSONObject(sent.substring("admsattach:".length()));
		assertEquals("报告.txt txt", at.getString("name") + " " + at.getString("type"));

		Chat toZhang = li.getChatManager().createChat("zhang@127.0.0.1", null);
		toZhang.sendMessage(sent);
		toZhang.sendMessage(sent.replace("txt", "doc")); // no icon of its own
		ListView list = chat.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 3);
		View txt = list.getAdapter().getView(1, null, list), doc = list.getAdapter().getView(2, null, list);
		// txt has an icon of its own; doc falls back to the generic file icon.
		assertEquals(R.drawable.txt, shadowOf(txt.findViewById(R.id.fileimg).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.file, shadowOf(doc.findViewById(R.id.fileimg).getBackground()).getCreatedFromResId());
		assertEquals("报告.txt", ((TextView) txt.findViewById(R.id.filetext)).getText().toString());
		txt.findViewById(R.id.file).performClick(); // downloaded, then opened by another app
		// The ACTION_VIEW intent, typed text/plain, points at the downloaded copy, whose content
		// must match the original.
		Intent view = Steps.nextStarted(chat);
		assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
		assertEquals("季度报告", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ChatViewTest.Streets.class)
	public void locationGoesAsAMapThatOpensOnTheOtherSide() throws Exception {
		li = Xmpp.client("li", "p2");
		Xmpp.login("zhang", "p1");
		ChatView chat = open(user("li", "li@127.0.0.1", "李四", "0"));
		PacketCollector got = li.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// Permission is granted but both providers are off, so the first tap has no fix to send.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager lm = shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		tool(chat, 3); // 位置: no fix to be had, nothing is sent
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(113.32);
		fix.setLatitude(23.14);
		fix.setTime(System.currentTimeMillis());
		// The network provider's last known fix is what the second tap sends.
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		tool(chat, 3);
		// The body is admsmap: plus JSON: x longitude, y latitude and dz, the address built from
		// the Streets geocoder's parts.
		String sent = ((Message) got.nextResult(waitSent(chat))).getBody();
		JSONObject map = new JSONObject(sent.substring("admsmap:".length()));
		// dz joins admin area, locality, sub-locality, thoroughfare and country, in that order.
		assertEquals("113.32 23.14 广东省广州市天河区体育西路中国", map.getString("x") + " " + map.getString("y") + " " + map.getString("dz"));

		li.getChatManager().createChat("zhang@127.0.0.1", null).sendMessage(sent);
		ListView list = chat.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		// The received row loads a map URL centred on x,y and labels it 我在这里：[address].
		assertTrue(shadowOf((WebView) row.findViewById(R.id.filemap)).getLastLoadedUrl().contains("center=113.32,23.14&"));
		assertEquals("我在这里：[广东省广州市天河区体育西路中国]", ((TextView) row.findViewById(R.id.filetext)).getText().toString());
		row.findViewById(R.id.file).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(BaiduMapsView.class.getName() + " 113.32 23.14", open.getComponent().getClassName() + " " + open.getStringExtra("X") + " " + open.getStringExtra("Y"));
	}

	@Test
	public void historyComesInOrderAndTheTitleOpensTheProfileOrTheGroup() throws Exception {
		// No XMPP login in this test: only the user id settings are made, and the history comes
		// from the server's im/messages.json.
		Config.setValue("userid", "zhang");
		ImManager.set("im.userid", "zhang");
		String room = "team@conference.127.0.0.1";
		Files.createDirectories(new File(server.data, "im").toPath()); // what the server kept, oldest first
		// Of the four records, the li chat shows only the first and third; time is in seconds, so
		// 1700000000 is displayed as 1700000000000 ms.
		Files.write(new File(server.data, "im/messages.json").toPath(), ("["
				+ "{'fromUserId':'zhang','fromUserName':'张三','msg':'早','time':'1700000000','toJid':'li@127.0.0.1','muc':false},"
				+ "{'fromUserId':'li','fromUserName':'李四','msg':'会议几点f005','time':'1700000060','toJid':'team@conference.127.0.0.1','muc':true},"
				+ "{'fromUserId':'li','fromUserName':'李四','msg':'早上好f005','time':'1700000120','toJid':'zhang@127.0.0.1','muc':false},"
				+ "{'fromUserId':'zhang','fromUserName':'张三','msg':'别的对话','time':'1700000180','toJid':'wang@127.0.0.1','muc':false}]")
				.replace('\'', '"').getBytes("UTF-8"));
		ChatView chat = open(user("li", "li@127.0.0.1", "李四", "0"));
		ListView list = chat.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		ChatMsgEntity first = (ChatMsgEntity) list.getAdapter().getItem(0), second = (ChatMsgEntity) list.getAdapter().getItem(1);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("早 false " + f.format(new Date(1700000000000L)), first.getMessage() + " " + first.getMsgType() + " " + first.getDate());
		assertEquals("早上好f005 true " + f.format(new Date(1700000120000L)), second.getMessage() + " " + second.getMsgType() + " " + second.getDate());
		// For a person the title reads 与 name 聊天中, and more opens Gyxx with the contact's Userid.
		assertEquals("与 李四 聊天中", ((TextView) chat.findViewById(R.id.chat_name)).getText().toString());
		chat.findViewById(R.id.more).performClick();
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(Gyxx.class.getName() + " li", profile.getComponent().getClassName() + " " + profile.getStringExtra("Userid"));

		// The room chat shows only the muc record, with fromUserName 李四 as its sender.
		ChatView group = open(user("team", room, "项目群", "1"));
		ListView rows = group.findViewById(R.id.listview);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		TextView who = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_username);
		assertEquals("李四", who.getText().toString());
		assertEquals("项目群", ((TextView) group.findViewById(R.id.chat_name)).getText().toString());
		// For a room, more starts an activity carrying the Users entry.
		group.findViewById(R.id.more).performClick();
		Intent info = shadowOf(group).getNextStartedActivity();
		assertEquals(room, ((Users) info.getSerializableExtra("Users")).jid);
		// Result code 3 with BackGX 0 leaves the chat open; only 1 finishes it.
		shadowOf(group).receiveResult(info, 3, new Intent().putExtra("BackGX", "0"));
		assertFalse(group.isFinishing());
		shadowOf(group).receiveResult(info, 3, new Intent().putExtra("BackGX", "1")); // left the group: the chat closes
		assertTrue(group.isFinishing());
	}

	/** The device's geocoder, which finds the street. */
	@Implements(Geocoder.class)
	public static class Streets {
		/**
		 * Reports a geocoder present, so Geocoder.isPresent() holds.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Always one address, whatever the coordinates, so the dz text is fixed.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address a = new Address(Locale.CHINA);
			a.setCountryName("中国");
			a.setAdminArea("广东省");
			a.setLocality("广州市");
			a.setSubLocality("天河区");
			a.setThoroughfare("体育西路");
			return List.of(a);
		}
	}

	/** The names a list of AdmsFileManager shows. */
	static List<Object> names(ListView l) {
		// Adapter items in display order; the tests compare them with file names.
		List<Object> n = new ArrayList<Object>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) n.add(l.getAdapter().getItem(i));
		return n;
	}

	/** Waits until the chat shows what it sent; the time left for the other side to have it. */
	static long waitSent(ChatView chat) throws Exception {
		ListView list = chat.findViewById(R.id.listview);
		// Only for a fresh chat: it waits for exactly one row.
		waitFor(() -> list.getAdapter().getCount() == 1);
		return 5000;
	}

	/** The system's media scanner, which the camera intent asks (target SDK 16) for the picture's address: its file.
	 * A gallery query finds no picture. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String file, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
			return b;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Opens the tools under the + button and taps one: 拍照, 图片, 文件, 位置. */
	static void tool(ChatView chat, int i) {
		chat.findViewById(R.id.cadd).performClick();
		chat.findViewById(R.id.hide_right).performClick();
		GridView g = chat.findViewById(R.id.gridview8);
		// Clicks with a real cell view and position and id i, as a tap would deliver them.
		g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
	}

	static void picture(File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) b.setPixel(x, y, 0xff000000 | (x * 7919 ^ y * 104729)); // noise: a picture that shrinks
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Quality 100 leaves room for ImageCrop's 压缩 to make the file smaller.
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	static MotionEvent finger(int action, float x, float y) {
		// Down time and event time are 0, with no meta state.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	/** Two fingers at 100,100 and 100+d,100. */
	static MotionEvent fingers(int action, float d) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			p[i].id = i;
			c[i].x = 100 + i * d;
			c[i].y = 100;
		}
		// pointerCount 2, x and y precision 1, every other field 0.
		return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static Users user(String userid, String jid, String name, String yhlx) {
		Users u = new Users();
		u.userid = userid;
		u.jid = jid;
		u.name = name;
		u.yhlx = yhlx;
		// Every entry gets ssyh zhang, the user id the tests log in with.
		u.ssyh = "zhang";
		return u;
	}

	static ChatView open(Users u) {
		// The Users entry goes in as the flag extra; setup() runs the activity through resume.
		ChatView chat = Robolectric.buildActivity(ChatView.class, new Intent().putExtra("flag", u)).setup().get();
		shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.chat_editmessage)); // Robolectric keeps its own
		return chat;
	}

	/** Taps the cell of a face page: a new touch, then the grid's click. */
	static void tap(ChatView chat, int page, int cell) {
		// DOWN and CANCEL at the same x of 160, so the touch ends without moving before the cell
		// is clicked.
		touch(chat, MotionEvent.ACTION_DOWN, 160, 0);
		touch(chat, MotionEvent.ACTION_CANCEL, 160, 0);
		GridView g = (GridView) ((ViewFlipper) chat.findViewById(R.id.hide_viewflipper2)).getChildAt(page);
		g.performItemClick(g.getAdapter().getView(cell, null, g), cell, cell);
	}

	static void touch(ChatView chat, int action, float x, long t) {
		// Down time 0 and event time t, so t of 0, 10 and 20 reads as one gesture over 20 ms; y
		// stays 200.
		chat.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, 200, 0));
	}

	static int faces(Spanned s) {
		// Counts ImageSpans over the whole text: each face shown as an image is one span.
		return s.getSpans(0, s.length(), ImageSpan.class).length;
	}

	/** A message the stub server saved: sender, to whom, text. */
	private String saved(int i) throws Exception {
		JSONObject[] m = new JSONObject[1];
		waitFor(() -> { // the save may still be on its way
			try {
				// Re-reads the file on each try; a missing file, unfinished JSON or too few
				// records throw and mean try again.
				m[0] = new JSONArray(new String(Files.readAllBytes(new File(server.data, "im/messages.json").toPath()), "UTF-8")).getJSONObject(i);
				return true;
			} catch (Exception notYet) {
				return false;
			}
		});
		// Joined as fromUserId, toJid and msg, with single spaces.
		return m[0].getString("fromUserId") + " " + m[0].getString("toJid") + " " + m[0].getString("msg");
	}
}
