/*
 * Models one address-book entry, either a single user or a group whose members are themselves
 * Contact objects. Identity is the entity id alone, so lists and hash maps treat two entries with
 * the same id as one even if other fields differ. Member lookups go through the read-only member
 * view.
 */
package com.garbenor.app.contact;

import com.garbenor.api.UserInfo;

import java.util.Collections;
import java.util.List;

public class Contact{
	
	public static final String ROLE_ADMIN = "1";
	public static final String ROLE_NORMAL = "2";
	
	private final String mEntityId;
	private final String mEntityName;
	private final String mEntityPic;
	private final String mRole;
	private final boolean mGroup;
	private final List<Contact> mListMember;
	
	public Contact(String strEntityId , String strName , String strPic , String strRole , boolean bGroup,List<Contact> listMember){
		mEntityId = strEntityId;
		mEntityName = strName;
		mEntityPic = strPic;
		mRole = strRole;
		mGroup = bGroup;
		mListMember = listMember;
	}
	
	/**
	 * Returns null for a group, so callers must check; for a user only id, name and picture are
	 * copied.
	 */
	public static UserInfo toUserInfo(Contact contact){
		UserInfo userInfo = null;
		if(!contact.isGroup()){
			userInfo = new UserInfo();
			userInfo.setId(contact.mEntityId);
			userInfo.setNickName(contact.mEntityName);
			userInfo.setAvatar(contact.mEntityPic);
		}
		return userInfo;
	}
	
	@Override
	public boolean equals(Object o){
		// Comparing only ids lets List.indexOf in ContactManager find an older entry for the same
		// id after its name changed.
		return o instanceof Contact ? mEntityId.equals(((Contact)o).getEntityId()) : false;
	}
	
	@Override
	public int hashCode(){
		return mEntityId.hashCode();
	}
	
	public String getEntityId(){
		return mEntityId;
	}
	
	public String getEntityName(){
		return mEntityName;
	}
	
	public String getEntityPic(){
		return mEntityPic;
	}
	
	public boolean isGroup(){
		return mGroup;
	}
	
	public String getRole(){
		return mRole;
	}
	
	public List<Contact> getAllMember(){
		return mListMember == null ? Collections.<Contact>emptyList() : Collections.unmodifiableList(mListMember);
	}
	
	/**
	 * Linear scan; returns null when no member has that id, including for a contact with no member
	 * list.
	 */
	public Contact getMember(String strUserId){
		for(Contact contact : getAllMember()){
			if(contact.getEntityId().equals(strUserId)){
				return contact;
			}
		}
		return null;
	}
	public int getMemberCount(){
		return mListMember == null ? 0 : mListMember.size();
	}
	
	/**
	 * Only a member whose role equals ROLE_ADMIN counts as admin; an unknown user id gives false.
	 */
	public boolean isAdmin(String strUserId){
		Contact contact = getMember(strUserId);
		return contact != null ? ROLE_ADMIN.equals(contact.getRole()) : false;
	}
}
