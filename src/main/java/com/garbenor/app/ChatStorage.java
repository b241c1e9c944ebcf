/*
 * Stores the app's chat data in two SQLite databases. A shared database named "ChatMessage" holds
 * contact cards, per-room message tables, room start times and bulletin versions. A per-login
 * database, named by the user id, holds the shield list, chat records, guesses, contacts, group
 * mute flags and per-user and per-group message tables. Callers take the single instance, call
 * open with the application before any read or write, and call close at shutdown; a login change
 * swaps the private helper so later calls reach the new user's file. Message tables are created on
 * the first insert that fails because the table is absent, and ChatStorageUpdater moves legacy
 * tables from the shared database into the private one in the background.
 */
package com.garbenor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garbenor.api.Bulletin;
import com.garbenor.api.ChatRoom;
import com.garbenor.api.TVProgram;
import com.garbenor.api.UserInfo;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatcontent.RoomSaveInfo;
import com.garbenor.app.chatrecord.ChatRecord;
import com.garbenor.app.chatrecord.ChatRecordHelper;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.guess.Guess;
import com.garbenor.app.utils.ChatUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as a login-id observer so that the private database always follows the
 * currently logged-in user.
 */
public class ChatStorage implements UserInfoManager.SparkLoginIdObserver{
	
	/**
	 * Created on the first getInstance call; the constructor opens nothing, so both helpers stay
	 * null until open runs.
	 */
	private static ChatStorage sInstance;
	
	/**
	 * Lazily creates the one instance on the first call and returns it on every call after that.
	 */
	public static ChatStorage getInstance(){
		if(sInstance == null){
			sInstance = new ChatStorage();
		}
		return sInstance;
	}
	
	/**
	 * Application context, kept for rebuilding the private helper when the login id changes.
	 */
	private Context mContext;
	
	/**
	 * Helper for the shared database; rooms, cards and bulletins go here whichever user is logged
	 * in.
	 */
	private ChatStoragePublicHelper mHelperPublic;
	/**
	 * Helper for the current user's database; it is replaced in onLoginIdChanged, so callers must
	 * not hold on to a database taken from an earlier helper.
	 */
	private ChatStoragePrivateHelper mHelperPrivate;

	private ChatStorage(){}
	
	/**
	 * Must run before any storage call, because every read and write dereferences the helpers. The
	 * private helper is named by the local user's id, and registering as an observer keeps it in
	 * step with later logins.
	 */
	void open(ChatApplication application){
		mContext = application;
		mHelperPublic = new ChatStoragePublicHelper(mContext);
		
		UserInfoManager userInfoManager = UserInfoManager.getInstance();
		mHelperPrivate = new ChatStoragePrivateHelper(mContext, userInfoManager.getUserInfoLocal().getId());
		
		userInfoManager.addSparkLoginIdObserver(this);
	}
	
	/**
	 * Closes both databases and unregisters the observer, so login changes after this point no
	 * longer rebuild the private helper.
	 */
	void close(){
		mHelperPublic.close();
		mHelperPrivate.close();
		
		UserInfoManager.getInstance().removeSparkLoginIdObserver(this);
	}
	
	@Override
	public void onLoginIdChanged(String strLoginIdNew) {
		mHelperPrivate.close();
		mHelperPrivate = new ChatStoragePrivateHelper(mContext, strLoginIdNew);
	}
	
	// VCard 
	private static final String TABLENAME_VCARD = "vcard";
	/**
	 * Match column for vcard rows; the table has no key, so updateVCard's update-then-insert is
	 * what keeps one row per user.
	 */
	private static final String VCARD_COLUMN_USERID = "UserId";
	private static final String VCARD_COLUMN_NICKNAME = "Nickname";
	private static final String VCARD_COLUMN_AVATARURL = "AvatarUrl";
	private static final String VCARD_COLUMN_UPDATETIME = "UpdateTime";
	/**
	 * Column order here fixes the indexes readVCard uses: 0 nickname, 1 avatar URL, 2 update time.
	 */
	private static final String[] PROJECTION_VCARD = new String[]{VCARD_COLUMN_NICKNAME,
		VCARD_COLUMN_AVATARURL,VCARD_COLUMN_UPDATETIME};
	
	// 聊天室
	private static final String TABLENAME_ROOMINFO = "roominfo";
	/**
	 * readRoomSaveInfo reads RoomId at index 0 and StartTime at index 1, so the column order in
	 * CREATE_TABLE_ROOMID must stay as written.
	 */
	private static final String ROOM_COLUMN_ROOMID = "RoomId";
	private static final String ROOM_COLUMN_STARTTIME = "StartTime";
	/**
	 * Created in the shared database's onCreate; writeChatContent adds one row when it first
	 * creates a room's message table.
	 */
	private static final String CREATE_TABLE_ROOMID = "CREATE TABLE roominfo (RoomId TEXT, "
			+ "StartTime TEXT);";
	
	// 屏蔽
	private static final String TABLENAME_SHIELD = "shield";
	/**
	 * Only column of the shield table; a row's presence alone means the user is shielded.
	 */
	private static final String SHIELD_COLUMN_USERID = "UserId";
	/**
	 * The primary key makes a second insert of the same id fail with -1, which updateUserShield
	 * reads as "already shielded" once it knows the table exists.
	 */
	private static final String CREATE_TABLE_SHIELD = "CREATE TABLE shield ("
			+ SHIELD_COLUMN_USERID +" TEXT PRIMARY KEY);";
	
	// 答题
	private static final String TABLENAME_GUESS = "guess";
	/**
	 * Key of the guess table; readGuess expects support at index 1 and score at index 2, which
	 * follow this column.
	 */
	private static final String GUESS_TVPROGRAMID = "TVProgramId";
	private static final String GUESS_SUPPORT = "Support";
	private static final String GUESS_SCORE = "Score";
	/**
	 * One row per TV program; writeGuess inserts a bare row, and the update methods fill support
	 * and score later.
	 */
	private static final String CREATE_TABLE_GUESS = "CREATE TABLE guess ("
			+ GUESS_TVPROGRAMID + " INTEGER PRIMARY KEY, "
			+ GUESS_SUPPORT + " TEXT, "
			+ GUESS_SCORE + " TEXT);";
	
	// 通讯录
	private static final String TABLENAME_CONTACT = "contact";
	/**
	 * Primary key of contact rows, so writeContact cannot add a second row for the same id.
	 */
	private static final String CONTACT_COLUMN_ID = "id";
	private static final String CONTACT_COLUMN_ITEMXML = "xml";
	/**
	 * Holds one XML string per contact id; readContact returns only the XML column.
	 */
	private static final String CREATE_TABLE_CONTACT = "CREATE TABLE contact ("
			+ CONTACT_COLUMN_ID + " TEXT PRIMARY KEY, "
			+ CONTACT_COLUMN_ITEMXML + " TEXT);";
	
	// 群消息
	private static final String TABLENAME_GROUPNOTIFY = "groupnotify";
	/**
	 * A row with this id means notifications are turned off for that group, so absence is the
	 * default "notify" state.
	 */
	private static final String GROUPNOTIFY_COLUMN_ID = "groupid";
	private static final String CREATE_TABLE_GROUPNOTIFY = "CREATE TABLE groupnotify ("
			+ GROUPNOTIFY_COLUMN_ID + " TEXT PRIMARY KEY);";
	
	//公告
	private static final String TABLENAME_BULLETIN = "bulletin";
	/**
	 * Key of the bulletin table; the version is kept per TV program.
	 */
	private static final String BULLETIN_COLUMN_TVPROGRAMID = "TVProgramId";
	/**
	 * The version is stored as TEXT, and readBulletinVersion turns it back into an int with
	 * Integer.parseInt.
	 */
	private static final String BULLETIN_COLUMN_VERSION = "version";
	private static final String CREATE_TABLE_BULLETIN = "CREATE TABLE bulletin ("
			+ BULLETIN_COLUMN_TVPROGRAMID + " INTEGER PRIMARY KEY, "
			+ BULLETIN_COLUMN_VERSION + " TEXT);";
	
	
	// 聊天记录 表
	public static final String TABLENAME_CHATRECORD = "mychatrecord";
	/**
	 * Column order in CREATE_TABLE_CHATRECORD is also the order the migration in
	 * ChatStorageUpdater writes, from index 0 (type) to 9 (unread count).
	 */
	private static final String CHATRECORD_COLUMN_CHATTYPE = "ChatType";
	private static final String CHATRECORD_COLUMN_ENTITYID = "EntityId";
	private static final String CHATRECORD_COLUMN_ENTITYNAME = "EntityName";
	private static final String CHATRECORD_COLUMN_ENTITYPIC = "EntityPic";
	private static final String CHATRECORD_COLUMN_MESSAGERECENTLYID = "MessageId";
	private static final String CHATRECORD_COLUMN_MESSAGERECENTLYTYPE = "MessageType";
	private static final String CHATRECORD_COLUMN_MESSAGERECENTLYSENDTIME = "MessageSendTime";
	private static final String CHATRECORD_COLUMN_MESSAGERECENTLYBODY = "MessageBody";
	private static final String CHATRECORD_COLUMN_UPDATETIME = "UpdateTime";
	private static final String CHATRECORD_COLUMN_UNREADMESSAGE = "UnreadMessage";
	/**
	 * EntityId is the primary key, so writeChatRecord can store only one record per entity;
	 * changes to an existing entity go through updateChatRecord.
	 */
	public static final String CREATE_TABLE_CHATRECORD = "CREATE TABLE mychatrecord ("
			+ CHATRECORD_COLUMN_CHATTYPE + " INTEGER, "
			+ CHATRECORD_COLUMN_ENTITYID + " TEXT PRIMARY KEY, "
			+ CHATRECORD_COLUMN_ENTITYNAME + " TEXT, "
			+ CHATRECORD_COLUMN_ENTITYPIC + " TEXT, "
			+ CHATRECORD_COLUMN_MESSAGERECENTLYID + " TEXT, "
			+ CHATRECORD_COLUMN_MESSAGERECENTLYTYPE + " INTEGER, "
			+ CHATRECORD_COLUMN_MESSAGERECENTLYSENDTIME + " TEXT, "
			+ CHATRECORD_COLUMN_MESSAGERECENTLYBODY + " TEXT, "
			+ CHATRECORD_COLUMN_UPDATETIME + " TEXT, "
			+ CHATRECORD_COLUMN_UNREADMESSAGE + " INTEGER);"; 
	
	
	// URL 图片缓存
	private String buildURLBitmapFileName(String strUrl){
		// Uses the text after the last slash as the cache file name, e.g. "x/y/b.png" gives
		// "b.png"; two URLs ending in the same segment therefore share one cache file, and a URL
		// ending in "/" gives an empty name.
		int nStart = strUrl.lastIndexOf("/");
		return nStart != -1 ? strUrl.substring(nStart + 1) : strUrl;
	}
	
	/**
	 * Sub-folder under the external cache path where downloaded images are kept.
	 */
	private static final String FOLDERNAME_URLBITMAP_CACHE = "imagecache";
	/**
	 * Returns null when the URL is empty or yields an empty file name; otherwise returns whatever
	 * ChatUtils decodes from the cached file's path.
	 */
	public Bitmap readURLBitmap(String strUrl){
		Bitmap bitmap = null;
		if(TextUtils.isEmpty(strUrl) == false) {
			String strFileName = buildURLBitmapFileName(strUrl);
			if(TextUtils.isEmpty(strFileName) == false) {
				bitmap = ChatUtils.createBitmapFromPath(getURLBitmapCacheDirectory()
						+File.separator + strFileName);
			}
		}
		return bitmap;
	}
	
	public void writeURLBitmap(String strUrl , Bitmap bmp){
		// The first write assumes the cache folder exists. On failure the folder is created only
		// if it is missing, and the write is retried once; if the folder already existed, the
		// failure is left as it is.
		String strPath = getURLBitmapCacheDirectory()
				+ File.separator + buildURLBitmapFileName(strUrl);
		if(ChatUtils.writeBitmapByPath(bmp, strPath) == false){
			File file = new File(getURLBitmapCacheDirectory());
			if(file.exists() == false){
				if(file.mkdirs()){
					ChatUtils.writeBitmapByPath(bmp, strPath);
				}
			}
		}
	}
	
	public String getURLBitmapCacheDirectory(){
		// The cache folder is the external cache path from ChatUtils followed by "imagecache".
		return (ChatUtils.getExternalCachePath() + File.separator + FOLDERNAME_URLBITMAP_CACHE);
	}
	
	// 屏蔽
	public void updateUserShield(String strUserId , boolean bShield){
		try{	
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			if(bShield){
				ContentValues contentValues = new ContentValues();
				contentValues.put(SHIELD_COLUMN_USERID, strUserId);
				long lResult = database.insert(TABLENAME_SHIELD, null, contentValues);
				if(lResult == -1){
					if(tabbleIsExist(TABLENAME_SHIELD, database) == false){
						database.execSQL(CREATE_TABLE_SHIELD);
					}else{
						return;
					}
					database.insert(TABLENAME_SHIELD, null, contentValues);
				}
			}else{
				database.delete(TABLENAME_SHIELD, SHIELD_COLUMN_USERID +"=?", new String[]{strUserId});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends every shielded id to the caller's list without clearing it first. An empty table or
	 * an error leaves the list as it was.
	 */
	public void readUserShield(List<String> listId){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.query(TABLENAME_SHIELD, null, null, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				do{
					// Column 0 is the table's only column, the user id.
					listId.add(cursor.getString(0));
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	//读屏蔽
	public boolean readUserShield(String strUserId){
		boolean bShielded = false;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.query(TABLENAME_SHIELD, null, SHIELD_COLUMN_USERID +"=?", new String[]{strUserId}, null, null, null);
			if(cursor != null && cursor.getCount() >= 1){
				bShielded = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return bShielded;
	}
	
	//存vCard
	long updateVCard(final UserInfo user){
		long lTimeSave = -1;
		try{	
			SQLiteDatabase database = mHelperPublic.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(VCARD_COLUMN_NICKNAME, user.getNickName());
			contentValues.put(VCARD_COLUMN_AVATARURL, user.getAvatar());
			// The same stamp is stored and returned, so the caller can compare it with the one
			// readVCard later hands back.
			lTimeSave = System.currentTimeMillis();
			contentValues.put(VCARD_COLUMN_UPDATETIME,lTimeSave);
			
			int rows = database.update(TABLENAME_VCARD, contentValues, 
					VCARD_COLUMN_USERID + "=?", new String[]{user.getId()});
			
			// Zero updated rows means the user has no card yet; the id is added only now because
			// the update must not overwrite it.
			if(rows <= 0){
				contentValues.put(VCARD_COLUMN_USERID, user.getId());
				database.insert(TABLENAME_VCARD, null, contentValues);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return lTimeSave;
	}
	//取vCard
	long readVCard(UserInfo user){
		long lTime = -1;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPublic.getReadableDatabase();
			cursor = database.query(TABLENAME_VCARD, PROJECTION_VCARD, 
					VCARD_COLUMN_USERID + "=?", new String[]{user.getId()}, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				user.setNickName(cursor.getString(0));
				user.setAvatar(cursor.getString(1));
				lTime = cursor.getLong(2);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return lTime;
	}
	
	// 通讯录
	public void readContact(List<String> listXml){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.query(TABLENAME_CONTACT, new String[]{CONTACT_COLUMN_ITEMXML},
					null, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				do{
					listXml.add(cursor.getString(0));
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Insert only. If the id already exists and the table is present, the method returns and the
	 * old XML stays; changing existing XML is done through updateContact.
	 */
	public void writeContact(String strId , String strXml){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(CONTACT_COLUMN_ID, strId);
			contentValues.put(CONTACT_COLUMN_ITEMXML, strXml);
			
			long lResult = database.insert(TABLENAME_CONTACT, null, contentValues);
			if(lResult == -1){
				// A -1 result with no table means the private database lacks the contact table, so
				// it is created and the insert runs again.
				if(tabbleIsExist(TABLENAME_CONTACT, database) == false){
					database.execSQL(CREATE_TABLE_CONTACT);
				}else{
					return;
				}
				database.insert(TABLENAME_CONTACT, null, contentValues);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void deleteContact(String strId){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			database.delete(TABLENAME_CONTACT, CONTACT_COLUMN_ID + "=?", new String[]{strId});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates only rows whose id matches; an unknown id changes nothing, and no row is inserted.
	 */
	public void updateContact(String strId , String strXml){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(CONTACT_COLUMN_ITEMXML, strXml);
			database.update(TABLENAME_CONTACT, contentValues, CONTACT_COLUMN_ID+"=?", new String[]{strId});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// 群消息
	public boolean readGroupNotify(String strGroupId){
		Cursor cursor = null;
		boolean bNotify = true;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.query(TABLENAME_GROUPNOTIFY, null, 
					GROUPNOTIFY_COLUMN_ID +"=?", new String[]{strGroupId}, null, null, null);
			if(cursor == null){
				return bNotify;
			}
			if(cursor.getCount()>0){
				bNotify = false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return bNotify;
	}
	
	/**
	 * Stores the inverse of bNotify: true removes the group's row, false inserts it. Inserting
	 * again for a group that is already muted fails on the key and returns with nothing changed.
	 */
	public void updateGroupNotify(String strGroupId , boolean bNotify){
		try{	
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			if(bNotify){
				database.delete(TABLENAME_GROUPNOTIFY, GROUPNOTIFY_COLUMN_ID + "=?", new String[]{strGroupId});
			}else{
				ContentValues contentValues = new ContentValues();
				contentValues.put(GROUPNOTIFY_COLUMN_ID, strGroupId);
				long lResult = database.insert(TABLENAME_GROUPNOTIFY, null, contentValues);
				if(lResult == -1){
					if(tabbleIsExist(TABLENAME_GROUPNOTIFY, database) == false){
						database.execSQL(CREATE_TABLE_GROUPNOTIFY);
					}else{
						return;
					}
					database.insert(TABLENAME_GROUPNOTIFY, null, contentValues);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same effect as updateGroupNotify with true: removes the mute row.
	 */
	public void deleteGroupNotify(String strGroupId){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			database.delete(TABLENAME_GROUPNOTIFY, GROUPNOTIFY_COLUMN_ID + "=?", new String[]{strGroupId});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	// 答题
	public void writeGuess(Guess guess){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(GUESS_TVPROGRAMID, guess.getTVProgramId());

			long lResult = database.insert(TABLENAME_GUESS, null, contentValues);
			if(lResult == -1){
				if(tabbleIsExist(TABLENAME_GUESS, database) == false){
					database.execSQL(CREATE_TABLE_GUESS);
				}else{
					return;
				}
				database.insert(TABLENAME_GUESS, null, contentValues);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Update-then-insert on the score column. The program id is put into the WHERE clause as a
	 * quoted literal, e.g. TVProgramId='42'; the column's integer affinity makes that text compare
	 * equal to row 42.
	 */
	public void updateGuessScore(int nTVProgramId , String strScore){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(GUESS_SCORE, strScore);
			try{
				int rows = database.update(TABLENAME_GUESS, contentValues, 
						GUESS_TVPROGRAMID + "='" + nTVProgramId + "'", null);
				// No row for this program yet: add the id so the insert creates the row with the
				// new score.
				if(rows <= 0){
					contentValues.put(GUESS_TVPROGRAMID, nTVProgramId);
					database.insert(TABLENAME_GUESS, null, contentValues);
				}
			}catch (Exception e) {
				if(tabbleIsExist(TABLENAME_GUESS, database) == false){
					contentValues.put(GUESS_TVPROGRAMID, nTVProgramId);
					database.execSQL(CREATE_TABLE_GUESS);
					database.insert(TABLENAME_GUESS, null, contentValues);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same upsert as updateGuessScore, but for the support column; the other column of a newly
	 * inserted row stays null.
	 */
	public void updateGuessSupport(int nTVProgramId , String strSupport){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(GUESS_SUPPORT, strSupport);
			try{
				int rows = database.update(TABLENAME_GUESS, contentValues, 
						GUESS_TVPROGRAMID + "='" + nTVProgramId + "'", null);
				if(rows <= 0){
					contentValues.put(GUESS_TVPROGRAMID, nTVProgramId);
					database.insert(TABLENAME_GUESS, null, contentValues);
				}
			}catch (Exception e) {
				if(tabbleIsExist(TABLENAME_GUESS, database) == false){
					contentValues.put(GUESS_TVPROGRAMID, nTVProgramId);
					database.execSQL(CREATE_TABLE_GUESS);
					database.insert(TABLENAME_GUESS, null, contentValues);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a Guess from columns 1 (support, decoded by Guess) and 2 (score), which relies on the
	 * column order in CREATE_TABLE_GUESS. Returns null when there is no row or on error.
	 */
	public Guess readGuess(int nTVProgramId){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.query(TABLENAME_GUESS, null, 
					GUESS_TVPROGRAMID +"='"+nTVProgramId+"'", null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				Guess guess = new Guess(nTVProgramId);//tvid
				guess.decodeSupportParams(cursor.getString(1));//support
				guess.setScore(cursor.getString(2));//score
				return guess;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Removes the program's guess row; a missing row or table leaves nothing to do.
	 */
	public void deleteGuess(int nTVProgramId){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			database.delete(TABLENAME_GUESS, GUESS_TVPROGRAMID + "='" + nTVProgramId + "'", null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//公告版本
	void updateBulletin(Bulletin bulletin){
		try{	
			SQLiteDatabase database = mHelperPublic.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(BULLETIN_COLUMN_VERSION, bulletin.getVersion());
			try{
				int rows = database.update(TABLENAME_BULLETIN, contentValues, 
						BULLETIN_COLUMN_TVPROGRAMID + "='" + bulletin.getTVProgramId() + "'", null);
				if(rows <= 0){
					contentValues.put(BULLETIN_COLUMN_TVPROGRAMID, bulletin.getTVProgramId());
					database.insert(TABLENAME_BULLETIN, null, contentValues);
				}
			}catch (Exception e) {
				if(tabbleIsExist(TABLENAME_BULLETIN, database) == false){
					contentValues.put(BULLETIN_COLUMN_TVPROGRAMID, bulletin.getTVProgramId());
					database.execSQL(CREATE_TABLE_BULLETIN);
					database.insert(TABLENAME_BULLETIN, null, contentValues);
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * Returns -1 when no row exists, or when the stored text cannot be parsed as an int, since
	 * Integer.parseInt throws for null or non-numeric text and the catch swallows it.
	 */
	int readBulletinVersion(int nTVProgramId){
		int nVersion = -1;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPublic.getReadableDatabase();
			cursor = database.query(TABLENAME_BULLETIN, null, 
					BULLETIN_COLUMN_TVPROGRAMID +"='"+ nTVProgramId+"'", null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				// Column 1 is the version, the second column of CREATE_TABLE_BULLETIN.
				nVersion = Integer.parseInt(cursor.getString(1));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return nVersion;
	}

	
	public void deleteBulletin(int nTVProgramId){
		try{
			SQLiteDatabase database = mHelperPublic.getWritableDatabase();
			database.delete(TABLENAME_BULLETIN, BULLETIN_COLUMN_TVPROGRAMID + "='" + nTVProgramId + "'", null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	// 聊天记录
	public void readChatRecord(List<ChatRecord> listChatRecord){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.query(TABLENAME_CHATRECORD, null, null, null, null, null, CHATRECORD_COLUMN_UPDATETIME + " DESC");
			if(cursor != null && cursor.moveToFirst()){
				do{
					ChatRecord chatRecord = ChatRecordHelper.create(cursor);
					listChatRecord.add(chatRecord);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Plain insert. Because EntityId is the primary key, calling this for an entity that already
	 * has a record leaves the stored record unchanged, and the UnreadMessage column is not set
	 * here.
	 */
	public void writeChatRecord(ChatRecord chatRecord){
		try{
        	SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
        	ContentValues contentValue = new ContentValues();			
			ChatContent chatContentRecently = chatRecord.getChatContentRecently();
			contentValue.put(CHATRECORD_COLUMN_CHATTYPE, chatRecord.getChatType());
			contentValue.put(CHATRECORD_COLUMN_ENTITYID, chatRecord.getEntityId());
			contentValue.put(CHATRECORD_COLUMN_ENTITYNAME, chatRecord.getEntityName());
			contentValue.put(CHATRECORD_COLUMN_ENTITYPIC, chatRecord.getEntityPic());
			contentValue.put(CHATRECORD_COLUMN_MESSAGERECENTLYID, chatContentRecently.getMessageId());
			contentValue.put(CHATRECORD_COLUMN_MESSAGERECENTLYTYPE, chatContentRecently.getMessageType());
			contentValue.put(CHATRECORD_COLUMN_MESSAGERECENTLYSENDTIME, chatContentRecently.getSendTime());
			contentValue.put(CHATRECORD_COLUMN_MESSAGERECENTLYBODY, chatContentRecently.getMessage());
			// The insert time becomes UpdateTime, which decides the record's place in
			// readChatRecord's newest-first order.
			contentValue.put(CHATRECORD_COLUMN_UPDATETIME, System.currentTimeMillis());
			database.insert(TABLENAME_CHATRECORD, null, contentValue);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void deleteChatRecord(String strEntityId){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			database.delete(TABLENAME_CHATRECORD, CHATRECORD_COLUMN_ENTITYID + "=?", new String[]{strEntityId});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites name, latest-message fields, UpdateTime and unread count for the entity's row,
	 * which moves it to the top of readChatRecord. ChatType and EntityPic are left unchanged, and
	 * an entity with no row is not inserted.
	 */
	public void updateChatRecord(ChatRecord chatRecord){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
        	ContentValues contentValues = new ContentValues();
			
			ChatContent chatContentRecently = chatRecord.getChatContentRecently();
        	contentValues.put(CHATRECORD_COLUMN_ENTITYNAME, chatRecord.getEntityName());
			contentValues.put(CHATRECORD_COLUMN_MESSAGERECENTLYID, chatContentRecently.getMessageId());
			contentValues.put(CHATRECORD_COLUMN_MESSAGERECENTLYTYPE, chatContentRecently.getMessageType());
			contentValues.put(CHATRECORD_COLUMN_MESSAGERECENTLYSENDTIME, chatContentRecently.getSendTime());
			contentValues.put(CHATRECORD_COLUMN_MESSAGERECENTLYBODY, chatContentRecently.getMessage());
			contentValues.put(CHATRECORD_COLUMN_UPDATETIME, System.currentTimeMillis());
			contentValues.put(CHATRECORD_COLUMN_UNREADMESSAGE, chatRecord.getUnreadMessageCount());
        	
        	database.update(TABLENAME_CHATRECORD, contentValues,
					CHATRECORD_COLUMN_ENTITYID + "=?", new String[]{chatRecord.getEntityId()});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新未读消息
	 * @param chatRecord
	 */
	public void updateChatRecordUnreadMessage(ChatRecord chatRecord){
		try{
			// 单独更新Unread
        	SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
        	ContentValues contentValues = new ContentValues();
			contentValues.put(CHATRECORD_COLUMN_UNREADMESSAGE, chatRecord.getUnreadMessageCount());
        	database.update(TABLENAME_CHATRECORD, contentValues,
					CHATRECORD_COLUMN_ENTITYID + "=?", new String[]{chatRecord.getEntityId()});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	// 聊天内容
	public int getUserAllChatContentCount(String strUserId){
		int nCount = 0;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.query(quoteTableName(getSingleChatTableName(strUserId)), PROJECTION_SIMPLE, null, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				nCount = cursor.getInt(0);
			}
		}catch(Exception e){
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return nCount;
	}
	
	//群聊天信息
	public void readGroupChatMessage(String strGroupId, List<ChatContent> listChatContent, int nPosition,int nOnePageCount){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			if(nPosition < 0){
				cursor = database.query(quoteTableName(getGroupChatTableName(strGroupId)), null, null, null, null, null, "AutoId ASC");
				if(cursor != null && cursor.moveToFirst()){
					do{
						ChatContent chatContent = buildChatContent(cursor);
						chatContent.setFromType(2);
						chatContent.setRoomId(strGroupId);
						listChatContent.add(chatContent);
					}while(cursor.moveToNext());
				}
			}else{
				// Worked example: position 49, page 20 gives start 30 and LIMIT "30,20", i.e. rows
				// 30 to 49. Position 5, page 20 gives start -14, which is clamped to 0 with a
				// count of 6, i.e. rows 0 to 5.
				int nStartPosition = nPosition - nOnePageCount + 1;
				if(nStartPosition < 0){
					nStartPosition = 0;
					nOnePageCount = nPosition + 1;
				}
				cursor = database.query(quoteTableName(getGroupChatTableName(strGroupId)), null, null, null, null, null, "AutoId ASC", nStartPosition+","+nOnePageCount);
				if(cursor != null && cursor.moveToFirst()){
					do{
						ChatContent chatContent = buildChatContent(cursor);
						chatContent.setFromType(2);
						chatContent.setRoomId(strGroupId);
						listChatContent.add(chatContent);
					}while(cursor.moveToNext());
				}
			}
		}catch(Exception e){}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Drops the group's whole message table; the next writeChatContent for the group creates it
	 * again.
	 */
	public void deleteGroupChatMessage(String strGroupId){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			database.execSQL("DROP TABLE IF EXISTS " + quoteTableName(getGroupChatTableName(strGroupId)));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same paging rules as readGroupChatMessage, on the user's single-chat table; items are tagged
	 * as type 0 and no room id is set.
	 */
	public void readUserChatContent(String strUserId, List<ChatContent> listChatContent, int nPosition,int nOnePageCount){
		int nFromType = 0;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			if(nPosition < 0){
				cursor = database.query(quoteTableName(getSingleChatTableName(strUserId)), null, null, null, null, null, "AutoId ASC");
				if(cursor != null && cursor.moveToFirst()){
					do{
						ChatContent chatContent = buildChatContent(cursor);
						chatContent.setFromType(nFromType);
						listChatContent.add(chatContent);
					}while(cursor.moveToNext());
				}
			}else{
				int nStartPosition = nPosition - nOnePageCount + 1;
				if(nStartPosition < 0){
					nStartPosition = 0;
					nOnePageCount = nPosition + 1;
				}
				cursor = database.query(quoteTableName(getSingleChatTableName(strUserId)), null, null, null, null, null, "AutoId ASC", nStartPosition+","+nOnePageCount);
				if(cursor != null && cursor.moveToFirst()){
					do{
						ChatContent chatContent = buildChatContent(cursor);
						chatContent.setFromType(nFromType);
						listChatContent.add(chatContent);
					}while(cursor.moveToNext());
				}
			}
		}catch(Exception e){}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Drops the user's whole single-chat table; it is recreated on the next write.
	 */
	public void deleteUserChatContent(String strUserId){
		try{
			SQLiteDatabase database = mHelperPrivate.getWritableDatabase();
			database.execSQL("DROP TABLE IF EXISTS " + quoteTableName(getSingleChatTableName(strUserId)));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes by from type: 1 goes to the room's table in the shared database, 2 to the group's
	 * table and anything else to the user's table in the private database. Each route inserts
	 * first and, if the insert fails and the table is absent, creates the table and inserts again.
	 * Any exception skips setStoraged.
	 */
	public void writeChatContent(ChatContent chatContent){
		try{
			ContentValues contentValues = new ContentValues();
			buildContentValues(contentValues, chatContent);
			
			SQLiteDatabase database;
			
			int nFromType = chatContent.getFromType();
			if(nFromType == 1){
				database = mHelperPublic.getWritableDatabase();
				// Room tables are named "chatroom" plus the room id with each '-' turned into 'b';
				// a null room id throws here.
				String strTableName = getChatRoomTableName(chatContent.getRoomId());
				long lResult = database.insert(quoteTableName(strTableName), null, contentValues);
				// The retry runs only when the table is absent. A -1 result on an existing table
				// is left as it is.
				if(lResult == -1 && tabbleIsExist(strTableName, database) == false){
					database.execSQL(buildCreateChatTableSQL(strTableName));
					database.insert(quoteTableName(strTableName), null, contentValues);
					
					//记录第一条消息的日期
					TVProgramManager tvProgramManager = TVProgramManager.getInstance();
					String strTVProgramStartTime = null;
					String strRoomId = chatContent.getRoomId();
					// Start time comes from the room's TV program when both can be found;
					// otherwise the current date, formatted by ChatUtils, is used.
					ChatRoom chatRoom = tvProgramManager.findChatRoomById(strRoomId);
					if(chatRoom != null){
						TVProgram tvProgram = tvProgramManager.findTVProgramById(chatRoom.getTVProgramId());
						if(tvProgram != null){
							strTVProgramStartTime = tvProgram.getStartTime();
						}
					}
					if(strTVProgramStartTime == null){
						strTVProgramStartTime = ChatUtils.getDateFormatString().format(new Date());
					}
					// The values still hold the message columns, which roominfo does not have, so
					// they must be cleared before the room row is inserted.
					contentValues.clear(); 
					contentValues.put(ROOM_COLUMN_ROOMID, strRoomId);
					contentValues.put(ROOM_COLUMN_STARTTIME, strTVProgramStartTime);
					database.insert(TABLENAME_ROOMINFO, null, contentValues);
				}
			}else if(nFromType == 2){
				database = mHelperPrivate.getWritableDatabase();
				String strTableName = getGroupChatTableName(chatContent.getRoomId());
				// Null when the group id is empty, in which case nothing is written for this item.
				if(strTableName != null){
					long lResult = database.insert(quoteTableName(strTableName), null, contentValues);
					if(lResult == -1 && tabbleIsExist(strTableName, database) == false){
						database.execSQL(buildCreateChatTableSQL(strTableName));
						database.insert(quoteTableName(strTableName), null, contentValues);
					}
				}
			}else{
				database = mHelperPrivate.getWritableDatabase();
				String strTableName = getSingleChatTableName(chatContent.getUserId());
				if(strTableName != null){
					long lResult = database.insert(quoteTableName(strTableName), null, contentValues);
					if(lResult == -1 && tabbleIsExist(strTableName, database) == false){
						database.execSQL(buildCreateChatTableSQL(strTableName));
						database.insert(quoteTableName(strTableName), null, contentValues);
					}
				}
			}
			// Marks the item as persisted once the chosen route has finished without throwing.
			chatContent.setStoraged(true);
		}catch(Exception e){}
	}
	
	/**
	 * Chooses database and table with the same from-type routing as writeChatContent, then
	 * replaces the message text of the row with this MessageId. No matching row means no change.
	 */
	public void updateChatContentMessage(ChatContent chatContent){
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put(CHATCONTENT_COLUMN_MESSAGE, chatContent.getMessage());
			SQLiteDatabase database;
			String strTableName;
			int nFromType = chatContent.getFromType();
			if(nFromType == 1){
				database = mHelperPublic.getWritableDatabase();
				strTableName = getChatRoomTableName(chatContent.getRoomId());
			}else if(nFromType == 2){
				database = mHelperPrivate.getWritableDatabase();
				strTableName = getGroupChatTableName(chatContent.getRoomId());
			}else{
				database = mHelperPrivate.getWritableDatabase();
				strTableName = getSingleChatTableName(chatContent.getUserId());
			}
			database.update(quoteTableName(strTableName), contentValues, CHATCONTENT_COLUMN_MESSAGEID+"=?", new String[]{chatContent.getMessageId()});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same routing as updateChatContentMessage, but rewrites only the Extension1 flags column for
	 * the matching MessageId.
	 */
	public void updateChatContentExtension1(ChatContent chatContent){
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put(CHATCONTENT_COLUMN_EXTENSION1, chatContent.getExtension());
			SQLiteDatabase database;
			String strTableName;
			int nFromType = chatContent.getFromType();
			if(nFromType == 1){
				database = mHelperPublic.getWritableDatabase();
				strTableName = getChatRoomTableName(chatContent.getRoomId());
			}else if(nFromType == 2){
				database = mHelperPrivate.getWritableDatabase();
				strTableName = getGroupChatTableName(chatContent.getRoomId());
			}else{
				database = mHelperPrivate.getWritableDatabase();
				strTableName = getSingleChatTableName(chatContent.getUserId());
			}
			database.update(quoteTableName(strTableName), contentValues, CHATCONTENT_COLUMN_MESSAGEID+"=?", new String[]{chatContent.getMessageId()});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	//获取某群聊天的条数count
	public int getGroupChatMessageCount(String strGroupId){
		int nCount = 0;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.query(quoteTableName(getGroupChatTableName(strGroupId)), PROJECTION_SIMPLE, null, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				nCount = cursor.getInt(0);
			}
		}catch(Exception e){
			
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return nCount;
	}
	
	/**
	 * Count of rows in the room's table in the shared database; a missing table or a null room id
	 * gives 0 through the swallowed catch.
	 */
	public int getRoomAllChatContentCount(String strRoomId){
		int nCount = 0;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPublic.getReadableDatabase();
			cursor = database.query(quoteTableName(getChatRoomTableName(strRoomId)), PROJECTION_SIMPLE, null, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				nCount = cursor.getInt(0);
			}
		}catch(Exception e){}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return nCount;
	}
	
	/**
	 * Lists tables in the shared database whose names contain the program id's digits anywhere,
	 * e.g. LIKE '%42%'. Only names that start with "chatroom" are turned back into room ids and
	 * appended.
	 */
	public void readAllRoomId(int nTVProgramId,List<String> listRoomId){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPublic.getReadableDatabase();
			String strSql = "select tbl_name from sqlite_master where tbl_name like '%"+ nTVProgramId +"%'";
			cursor = database.rawQuery(strSql, null);
			if(cursor != null && cursor.moveToFirst()){
				
				do{
					String strRoomId = cursor.getString(0);
					strRoomId = parseRoomIdByTableName(strRoomId);
					if(strRoomId != null){
						listRoomId.add(strRoomId);
					}
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the SendTime of the row with the highest AutoId, i.e. the latest stored message; 0
	 * when the table is empty, missing or unreadable.
	 */
	public long readGroupLastChatContentSendTime(String strGroupId){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.rawQuery("select SendTime from " + quoteTableName(getGroupChatTableName(strGroupId)) +
					" order by AutoId desc limit 0,1", null);
			if(cursor != null && cursor.moveToFirst()){
				return cursor.getLong(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Same as readGroupLastChatContentSendTime, but for the user's single-chat table.
	 */
	public long readUserLastChatContentSendTime(String strUserId){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPrivate.getReadableDatabase();
			cursor = database.rawQuery("select SendTime from " + quoteTableName(getSingleChatTableName(strUserId))+
					" order by AutoId desc limit 0,1", null);
			if(cursor != null && cursor.moveToFirst()){
				return cursor.getLong(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Excludes rows with FromFlag 1, which buildContentValues writes for the user's own messages,
	 * so the result is the newest message from others; 0 when there is none.
	 */
	public long readRoomLastChatContentSendTime(String strRoomId){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPublic.getReadableDatabase();
			cursor = database.rawQuery("select SendTime from " + quoteTableName(getChatRoomTableName(strRoomId)) + 
					" where FromFlag<>'1' order by AutoId desc limit 0,1", null);
			if(cursor != null && cursor.moveToFirst()){
				return cursor.getLong(0);
			}
		}catch(Exception e){}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * One-column projection; the three count methods read the count at index 0.
	 */
	private static final String[] PROJECTION_SIMPLE = {"count(*)"};

	
	/**
	 * Same paging as readGroupChatMessage, on the room's table in the shared database; items are
	 * tagged as type 1 and carry the room id.
	 */
	public void readRoomChatContent(String strRoomId, List<ChatContent> listChatContent, 
			int nPosition,int nOnePageCount){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPublic.getReadableDatabase();
			if(nPosition < 0){
				cursor = database.query(quoteTableName(getChatRoomTableName(strRoomId)), null, null, null, null, null, "AutoId ASC");
				if(cursor != null && cursor.moveToFirst()){
					do{
						ChatContent chatContent = buildChatContent(cursor);
						chatContent.setFromType(1);
						chatContent.setRoomId(strRoomId);
						listChatContent.add(chatContent);
					}while(cursor.moveToNext());
				}
			}else{
				int nStartPosition = nPosition - nOnePageCount + 1;
				if(nStartPosition < 0){
					nStartPosition = 0;
					nOnePageCount = nPosition + 1;
				}
				cursor = database.query(quoteTableName(getChatRoomTableName(strRoomId)), null, null, null, null, null, 
						"AutoId ASC", nStartPosition+","+nOnePageCount);
				if(cursor != null && cursor.moveToFirst()){
					do{
						ChatContent chatContent = buildChatContent(cursor);
						chatContent.setFromType(1);
						chatContent.setRoomId(strRoomId);
						listChatContent.add(chatContent);
					}while(cursor.moveToNext());
				}
			}
		}catch(Exception e){}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Appends one entry per roominfo row, taking the room id from column 0 and the start time from
	 * column 1.
	 */
	public void readRoomSaveInfo(List<RoomSaveInfo> listRoomSaveInfo){
		Cursor cursor = null;
		try{
			SQLiteDatabase database = mHelperPublic.getReadableDatabase();
			cursor = database.query(TABLENAME_ROOMINFO, null, null, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				do{
					RoomSaveInfo roomSaveInfo = new RoomSaveInfo();
					roomSaveInfo.mRoomId = cursor.getString(0);
					roomSaveInfo.mStartTime = cursor.getString(1);
					listRoomSaveInfo.add(roomSaveInfo);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Removes only the roominfo row; the room's message table is dropped separately by
	 * deleteRoomChatContentTable.
	 */
	public void deleteRoomSaveInfo(String strRoomId){
		try{
			SQLiteDatabase database = mHelperPublic.getWritableDatabase();
			database.delete(TABLENAME_ROOMINFO, ROOM_COLUMN_ROOMID + "=?", new String[]{strRoomId});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the room's message table from the shared database; its roominfo row is untouched.
	 */
	public void deleteRoomChatContentTable(String strRoomId){
		try{
			SQLiteDatabase database = mHelperPublic.getWritableDatabase();
			database.execSQL("DROP TABLE IF EXISTS " + quoteTableName(getChatRoomTableName(strRoomId)));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//判断表是否存在
	public boolean tabbleIsExist(String tableName , SQLiteDatabase database){
		boolean result = false;
        Cursor cursor = null;
        try {
        	String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
            cursor = database.rawQuery(sql, new String[]{tableName.trim()});
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                if(count > 0){
                    result = true;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        finally{
        	if(cursor != null){
        		cursor.close();
        	}
        }                
        return result;
	}
	
	/**
	 * Opens the shared "ChatMessage" database at version 1. onCreate runs only when the file is
	 * first created and makes the card, room info and bulletin tables; chat room tables are added
	 * later by writeChatContent.
	 */
	private class ChatStoragePublicHelper extends SQLiteOpenHelper{
		
		private static final String DATABASE_NAME = "ChatMessage";
		private static final int DATABASE_VERSION = 1;
			
		public ChatStoragePublicHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_VCARD);
			
			db.execSQL(CREATE_TABLE_ROOMID);
			
			db.execSQL(CREATE_TABLE_BULLETIN);
		}

		/**
		 * Empty, so raising DATABASE_VERSION would run this and change no schema.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		/**
		 * No key on UserId, and UpdateTime is INTEGER so that readVCard's getLong returns the
		 * stored milliseconds.
		 */
		private static final String CREATE_TABLE_VCARD = "CREATE TABLE vcard ("
				+ VCARD_COLUMN_USERID + " TEXT, "
				+ VCARD_COLUMN_NICKNAME + " TEXT, "
				+ VCARD_COLUMN_AVATARURL + " TEXT, "
				+ VCARD_COLUMN_UPDATETIME + " INTEGER);";	
	}
	
	/**
	 * One database per login, with the file named by the id passed in; onCreate makes the fixed
	 * tables, and per-user and per-group message tables come later.
	 */
	private class ChatStoragePrivateHelper extends SQLiteOpenHelper{
		
		private static final int DATABASE_VERSION = 1;
			
		/**
		 * strName is the database file name; open and onLoginIdChanged pass the login id.
		 */
		public ChatStoragePrivateHelper(Context context , String strName) {
			super(context, strName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_SHIELD);
			
			db.execSQL(CREATE_TABLE_CHATRECORD);
			
			db.execSQL(CREATE_TABLE_GUESS);
			db.execSQL(CREATE_TABLE_CONTACT);
			db.execSQL(CREATE_TABLE_GROUPNOTIFY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
	
	/**
	 * "single" plus the id, e.g. "abc" gives "singleabc"; an empty or null id gives null, which
	 * the write path uses to skip the item.
	 */
	private String getSingleChatTableName(String strUserId){
		return TextUtils.isEmpty(strUserId) ? null : ("single"+strUserId);
	}
	
	/**
	 * "group" plus the id, or null for an empty id, with the same null handling as the single-chat
	 * name.
	 */
	private String getGroupChatTableName(String strGroupId){
		return TextUtils.isEmpty(strGroupId) ? null : ("group"+strGroupId);
	}
	
	/**
	 * Reads by fixed positions from buildCreateChatTableSQL: 0 AutoId, 1 MessageId, 2 UserId, 3
	 * UserName, 4 UserPic, 5 MessageType, 6 Message, 7 FromFlag, 8 GroupTime, 9 SendTime, 10
	 * Extension1. The message type decides which ChatContent ChatContentManager builds, so it is
	 * read before the other fields.
	 */
	private ChatContent buildChatContent(Cursor cursor){
		String strMessageId = cursor.getString(1);
		int nMessageType = cursor.getInt(5);
		ChatContent chatContent = ChatContentManager.createChatContent(nMessageType, strMessageId);
		chatContent.setUserId(cursor.getString(2));
		chatContent.setUserName(cursor.getString(3));
		chatContent.setUserAvatar(cursor.getString(4));
		chatContent.setMessage(cursor.getString(6));
		// FromFlag holds 1 for the user's own messages and 0 otherwise, as written by
		// buildContentValues.
		chatContent.setFromSelf(cursor.getInt(7) == 1);
		chatContent.setGroupTime(cursor.getString(8));
		
		chatContent.setSendTime(cursor.getLong(9));
		
		chatContent.setExtension(cursor.getInt(10));
		
		// Rows read from disk are already persisted, which matches what writeChatContent sets
		// after a write.
		chatContent.setStoraged(true);
		
		return chatContent;
	}
	
	private static final String CHATCONTENT_COLUMN_AUTOID = "AutoId";
	private static final String CHATCONTENT_COLUMN_MESSAGEID = "MessageId";
	private static final String CHATCONTENT_COLUMN_USERID = "UserId";
	private static final String CHATCONTENT_COLUMN_USERNAME = "UserName";
	private static final String CHATCONTENT_COLUMN_USERPIC = "UserPic";
	private static final String CHATCONTENT_COLUMN_MESSAGETYPE = "MessageType";
	private static final String CHATCONTENT_COLUMN_MESSAGE = "Message";
	private static final String CHATCONTENT_COLUMN_FROMFLAG = "FromFlag";
	private static final String CHATCONTENT_COLUMN_GROUPTIME = "GroupTime";
	private static final String CHATCONTENT_COLUMN_SENDTIME = "SendTime";

	private static final String CHATCONTENT_COLUMN_EXTENSION1 = "Extension1";
	
	/**
	 * Fills every message column except AutoId, which SQLite assigns on insert.
	 */
	private void buildContentValues(ContentValues contentValues, ChatContent chatContent){
		contentValues.put(CHATCONTENT_COLUMN_MESSAGEID, chatContent.getMessageId());
		contentValues.put(CHATCONTENT_COLUMN_USERID, chatContent.getUserId());
		contentValues.put(CHATCONTENT_COLUMN_USERNAME, chatContent.getUserName());
		contentValues.put(CHATCONTENT_COLUMN_USERPIC, chatContent.getUserAvatar());
		contentValues.put(CHATCONTENT_COLUMN_MESSAGETYPE, chatContent.getMessageType());
		contentValues.put(CHATCONTENT_COLUMN_MESSAGE, chatContent.getMessage());
		contentValues.put(CHATCONTENT_COLUMN_FROMFLAG, chatContent.isFromSelf() ? 1 : 0);
		contentValues.put(CHATCONTENT_COLUMN_GROUPTIME, chatContent.getGroupTime());
		
		contentValues.put(CHATCONTENT_COLUMN_SENDTIME, chatContent.getSendTime());
		
		contentValues.put(CHATCONTENT_COLUMN_EXTENSION1, chatContent.getExtension());
	}
	
	/**
	 * AUTOINCREMENT gives each new row a larger AutoId, which the ascending reads, the paging
	 * offsets and the "latest send time" queries all order by.
	 */
	private String buildCreateChatTableSQL(String strTableName){
		return "CREATE TABLE " + quoteTableName(strTableName) + " ("
				+ CHATCONTENT_COLUMN_AUTOID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CHATCONTENT_COLUMN_MESSAGEID + " TEXT, "
				+ CHATCONTENT_COLUMN_USERID + " TEXT, "
				+ CHATCONTENT_COLUMN_USERNAME + " TEXT, "
				+ CHATCONTENT_COLUMN_USERPIC + " TEXT, "
				+ CHATCONTENT_COLUMN_MESSAGETYPE + " INTEGER, "
				+ CHATCONTENT_COLUMN_MESSAGE + " TEXT, "
				+ CHATCONTENT_COLUMN_FROMFLAG + " INTEGER, "
				+ CHATCONTENT_COLUMN_GROUPTIME + " TEXT, "
				+ CHATCONTENT_COLUMN_SENDTIME + " INTEGER, "
				+ CHATCONTENT_COLUMN_EXTENSION1 + " INTEGER);";
	}
	
	/**
	 * e.g. "12-3" gives "chatroom12b3"; parseRoomIdByTableName reverses this by turning each 'b'
	 * back into '-'.
	 */
	private String getChatRoomTableName(String strRoomId){
		return "chatroom" + strRoomId.replace('-', 'b');
	}
	
	/**
	 * Doubles any embedded double quote and wraps the whole name in double quotes, e.g. a"b
	 * becomes "a""b", so any id forms one identifier. null is passed through as null.
	 */
	private String quoteTableName(String strTableName){
		return strTableName == null ? null : "\"" + strTableName.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Names without the "chatroom" prefix give null, and readAllRoomId skips those.
	 */
	private String parseRoomIdByTableName(String strTableName){
		String strRet = null;
		if(strTableName.startsWith("chatroom")){
			strRet = strTableName.substring("chatroom".length()).replace('b', '-');
		}
		return strRet;
	}
	
	/**
	 * Notified once the migration started by requestUpdate has finished.
	 */
	public interface OnUpdateListener{
		public void onUpdated();
	}
	
	/**
	 * Inner class that shares the outer helpers, moving legacy tables from the shared database
	 * into the current user's private database.
	 */
	public class ChatStorageUpdater{
		
		private OnUpdateListener mOnUpdateListener;
		
		/**
		 * A chat record table in the shared database marks data that has not been migrated yet;
		 * the migration drops it, so later checks return false.
		 */
		public boolean isNeedUpdate(){
			SQLiteDatabase database = mHelperPublic.getReadableDatabase();
			return tabbleIsExist(TABLENAME_CHATRECORD, database);
		}
		
		/**
		 * Keeps the listener and runs the migration on an AsyncTask. For each legacy table in the
		 * order chat records, single chat, guess, shield, it copies the rows inside one
		 * private-database transaction and then drops the old table.
		 */
		public void requestUpdate(OnUpdateListener onUpdateListener){
			mOnUpdateListener = onUpdateListener;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					UserInfoManager userInfoManager = UserInfoManager.getInstance();
					// UserInfoManager migrates its own old data first, on the same background
					// thread, before any table here is touched.
					userInfoManager.updateOldData();
					SQLiteDatabase databaseOld = mHelperPublic.getReadableDatabase();
					// Rows go into the private database of whoever is logged in when this runs.
					SQLiteDatabase databaseNew = mHelperPrivate.getWritableDatabase();
					
					Cursor cursor = null;
					ContentValues contentValues = new ContentValues();
					try{
						cursor = databaseOld.query(TABLENAME_CHATRECORD, null, null, null, null, null, null);
						if(cursor != null && cursor.moveToFirst()){
							// endTransaction in the finally block commits only if
							// setTransactionSuccessful was reached; an exception in the loop rolls
							// back this table's batch.
							databaseNew.beginTransaction();
							try{
								do{
									contentValues.clear();
									
									int nChatType;
									// Old type 1 maps to 1 and every other value to 0. Type 1 rows
									// are then skipped, and continue in this do-while jumps to
									// moveToNext, so the loop still advances.
									int nChatType_Old = cursor.getInt(0);
									if(nChatType_Old == 1){
										nChatType = 1;
									}else{
										nChatType = 0;
									}
									
									if(nChatType == 1){
										continue;
									}
									
									contentValues.put(CHATRECORD_COLUMN_CHATTYPE, nChatType);
									contentValues.put(CHATRECORD_COLUMN_ENTITYID, cursor.getString(1));
									contentValues.put(CHATRECORD_COLUMN_ENTITYNAME, cursor.getString(2));
									contentValues.put(CHATRECORD_COLUMN_ENTITYPIC, cursor.getString(3));
									contentValues.put(CHATRECORD_COLUMN_MESSAGERECENTLYID, cursor.getString(4));
									contentValues.put(CHATRECORD_COLUMN_MESSAGERECENTLYTYPE, cursor.getInt(5));
									contentValues.put(CHATRECORD_COLUMN_MESSAGERECENTLYSENDTIME, cursor.getLong(6));
									contentValues.put(CHATRECORD_COLUMN_MESSAGERECENTLYBODY, cursor.getString(7));
									// The old UpdateTime is copied as a string into the TEXT
									// column.
									contentValues.put(CHATRECORD_COLUMN_UPDATETIME, cursor.getString(8));
									contentValues.put(CHATRECORD_COLUMN_UNREADMESSAGE, cursor.getInt(9));
									
									databaseNew.insert(TABLENAME_CHATRECORD, null, contentValues);
								}while(cursor.moveToNext());
								databaseNew.setTransactionSuccessful();
							}finally{
								databaseNew.endTransaction();
								cursor.close();
							}
						}
						//删除老表：每张老表在它的数据复制完之后才删除
						cursor.close();
						// The old table is dropped only after its copy loop has finished.
						databaseOld.execSQL("DROP TABLE IF EXISTS " + TABLENAME_CHATRECORD);
						// The legacy single-chat table is read by position: 0 message id, 1 user
						// id, 2 name, 3 picture, 4 type, 5 message, 6 from-self flag, 7 group
						// time, 8 send time, 9 and 10 two status flags.
						cursor = databaseOld.query(TABLENAME_SINGLECHAT, null, null, null, null, null, null);
						if(cursor != null && cursor.moveToFirst()){
							databaseNew.beginTransaction();
							try{
								do{
									String strUserId = cursor.getString(1);
									if(strUserId != null && strUserId.length() == 13){
										//13位的旧 userId 不迁移
										continue;
									}
									contentValues.clear();
									
									contentValues.put(CHATCONTENT_COLUMN_MESSAGEID, cursor.getString(0));
									
									// Each legacy row is routed to the per-user table of its own
									// user id; a null or empty id skips the row.
									String strTableName = getSingleChatTableName(strUserId);
									if(strTableName != null){
										contentValues.put(CHATCONTENT_COLUMN_USERID, cursor.getString(1));
										contentValues.put(CHATCONTENT_COLUMN_USERNAME, cursor.getString(2));
										contentValues.put(CHATCONTENT_COLUMN_USERPIC, cursor.getString(3));
										contentValues.put(CHATCONTENT_COLUMN_MESSAGETYPE, cursor.getInt(4));
										contentValues.put(CHATCONTENT_COLUMN_MESSAGE, cursor.getString(5));
										
										boolean bFromSelf = cursor.getInt(6) == 1;
										// The boolean is stored as 1 or 0 in the integer FromFlag
										// column, the same values buildContentValues writes.
										contentValues.put(CHATCONTENT_COLUMN_FROMFLAG, bFromSelf);
										contentValues.put(CHATCONTENT_COLUMN_GROUPTIME, cursor.getString(7));
										
										contentValues.put(CHATCONTENT_COLUMN_SENDTIME, cursor.getLong(8));
										
										int nExtension_old1 = cursor.getInt(9);
										int nExtension_old2 = cursor.getInt(10);
										
										// The old flags mean different things by direction: for
										// own messages old1 is "sent" and old2 "uploaded", for
										// received ones old1 is "downloaded" and old2 "played";
										// the other two flags are false.
										boolean bSendSuccess;
										if(bFromSelf){
											bSendSuccess = nExtension_old1 == 1;
										}else{
											bSendSuccess = false;
										}
										boolean bDownloaded;
										if(bFromSelf){
											bDownloaded = false;
										}else{
											bDownloaded = nExtension_old1 == 1;
										}
										
										boolean bUploadSuccess;
										if(bFromSelf){
											bUploadSuccess = nExtension_old2 == 1;
										}else{
											bUploadSuccess = false;
										}
										
										boolean bPlayed;
										if(bFromSelf){
											bPlayed = false;
										}else{
											bPlayed = nExtension_old2 == 1; 
										}
										
										// Packs the flags into bits: bit 0 sent, bit 1 downloaded,
										// bit 2 uploaded, bit 3 played. A received message with
										// both old flags 1 gives 2|8 = 10; an own message with
										// old1 1 and old2 0 gives 1.
										int nExtension = 0;
										nExtension |= bSendSuccess ? 1:0;
										nExtension |= (bDownloaded ? 1:0) << 1;
										nExtension |= (bUploadSuccess ? 1:0) << 2;
										nExtension |= (bPlayed ? 1:0) << 3;
										contentValues.put(CHATCONTENT_COLUMN_EXTENSION1, nExtension);
										
										// A -1 insert is taken to mean the per-user table is
										// missing, so it is created inside the same transaction
										// and the row is inserted again.
										long lResult = databaseNew.insert(quoteTableName(strTableName), null, contentValues);
										if(lResult == -1){
											databaseNew.execSQL(buildCreateChatTableSQL(strTableName));
											databaseNew.insert(quoteTableName(strTableName), null, contentValues);
										}
									}
								}while(cursor.moveToNext());
								databaseNew.setTransactionSuccessful();
							}finally{
								databaseNew.endTransaction();
								cursor.close();
							}
						}
						cursor.close();
						databaseOld.execSQL("DROP TABLE IF EXISTS " + TABLENAME_SINGLECHAT);
						// Guess rows are copied column for column: program id, support, score.
						cursor = databaseOld.query(TABLENAME_GUESS, null, null, null, null, null, null);
						if(cursor != null && cursor.moveToFirst()){
							databaseNew.beginTransaction();
							try{
								do{
									contentValues.clear();
									
									contentValues.put(GUESS_TVPROGRAMID, cursor.getInt(0));
									contentValues.put(GUESS_SUPPORT, cursor.getString(1));
									contentValues.put(GUESS_SCORE, cursor.getString(2));
									
									databaseNew.insert(TABLENAME_GUESS, null, contentValues);
								}while(cursor.moveToNext());
								databaseNew.setTransactionSuccessful();
							}finally{
								databaseNew.endTransaction();
								cursor.close();
							}
						}
						cursor.close();
						databaseOld.execSQL("DROP TABLE IF EXISTS " + TABLENAME_GUESS);
						
						// The legacy shield table has a user id at index 0 and a flag at index 1;
						// only rows whose flag is 1 are copied, because the new table records
						// shielding by presence alone.
						cursor = databaseOld.query(TABLENAME_SHIELD, null, null, null, null, null, null);
						if(cursor != null && cursor.moveToFirst()){
							databaseNew.beginTransaction();
							try{
								do{
									contentValues.clear();
									
									if(cursor.getInt(1) != 1){
										// not shielded
										continue;
									}
									
									contentValues.put(SHIELD_COLUMN_USERID, cursor.getString(0));
									
									databaseNew.insert(TABLENAME_SHIELD, null, contentValues);
								}while(cursor.moveToNext());
								databaseNew.setTransactionSuccessful();
							}finally{
								databaseNew.endTransaction();
								cursor.close();
							}
						}
						cursor.close();
						databaseOld.execSQL("DROP TABLE IF EXISTS " + TABLENAME_SHIELD);
						
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						if(cursor != null){
							cursor.close();
						}
					}
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if(mOnUpdateListener != null){
						mOnUpdateListener.onUpdated();
					}
					ChatRecordManager.getInstance().reload();
				}
				
			}.execute((Void)null);
		}
		
		/**
		 * Name of the legacy single-chat table in the shared database, dropped once its rows have
		 * been copied.
		 */
		private static final String TABLENAME_SINGLECHAT = "singlechat";
	}
}
