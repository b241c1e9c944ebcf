/*
 * Renders one row per chat-room member: avatar, nickname with colour and optional guest prefix,
 * role badge, shield label and guess support and score views. getView reuses an inflated row
 * through a ViewHolder stored in the view tag, then branches on housekeeper, admin or ordinary
 * member. Ordinary members split into the local user and others, and shielded others get their
 * guess views hidden. processGuessView and hideAllGuessView set only the four guess views.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.api.UserInfo;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.guess.Guess;
import com.garbenor.app.guess.GuessManager;

public class UserInfoAdapter extends SetBaseAdapter<UserInfo>{
	
	/**
	 * Application singleton, used for avatar bitmaps, shield state and guest nickname prefixes.
	 */
	private ChatApplication 	mApplication = ChatApplication.getInstance();
	private UserInfoManager		mUserInfoManager = UserInfoManager.getInstance();
	
	/**
	 * Nickname colours as ARGB ints with full alpha (0xff), picked by role in getView.
	 */
	private static final int sColorNicknameAdmin = 0xff00528c;
	private static final int sColorNicknameNormal = 0xff000000;
	private static final int sColorNicknameGuests = 0xffe65c00;

	/**
	 * Support text colours; processGuessView picks red for guess type 1 and blue for any other
	 * type.
	 */
	private static final int sColorSupportBlue = 0xff005ae1;
	private static final int sColorSupportRed = 0xffac0101;
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ChatApplication app = ChatApplication.getInstance();
        // Inflates only when no recycled row is passed in; the holder is cached with setTag so
        // later calls for this row skip the findViewById lookups.
        if(convertView==null){
            convertView=app.getLayoutInflater().inflate(R.layout.chatroommemberlist_item, null);
            ViewHolder holder = new ViewHolder();
            holder.imageViewPic = (ImageView)convertView.findViewById(R.id.imageViewPic);
            holder.textViewName = (TextView)convertView.findViewById(R.id.textViewName);
            holder.imageViewRole = (ImageView)convertView.findViewById(R.id.imageViewRole);
            holder.textViewShield = (TextView)convertView.findViewById(R.id.textViewShield);
            holder.imageViewSupport = (ImageView)convertView.findViewById(R.id.imageViewSupport);
            holder.textViewSupport = (TextView)convertView.findViewById(R.id.textViewSupport);
            holder.imageViewScore = (ImageView)convertView.findViewById(R.id.imageViewScore);
            holder.textViewScore = (TextView)convertView.findViewById(R.id.textViewScore);
            convertView.setTag(holder);
        }
        
        // The tag is always a ViewHolder, because the inflation branch above is the only place
        // that sets it.
        ViewHolder holder = (ViewHolder)convertView.getTag();
        // Stays null for housekeeper and admin rows, so those rows never get a prefix on their
        // nickname.
        String guestsNickPrefix = null;
        boolean hasGuests = false;
        UserInfo info = (UserInfo)getItem(position);
        String userId = info.getId();
        // The housekeeper check runs before the admin check, so a user matching both gets the
        // manager's admin bitmap instead of their own avatar.
        if(mUserInfoManager.isHousekeeper(userId)){ // 小秘书
        	holder.imageViewPic.setImageBitmap(mUserInfoManager.getAdminBitmap());
            holder.imageViewRole.setVisibility(View.VISIBLE);
            holder.imageViewRole.setImageResource(R.drawable.image_admin);
            holder.textViewShield.setVisibility(View.GONE);
            holder.textViewName.setTextColor(sColorNicknameAdmin);
            // Rows are recycled, so every branch must set each view's visibility; otherwise a row
            // that last showed a member's guess would keep showing it here.
            hideAllGuessView(holder);
        }else if(mUserInfoManager.isAdminUserId(userId)){ // 管理员
        	holder.imageViewPic.setImageBitmap(mApplication.requestBitmap(info.getAvatar()));
            holder.imageViewRole.setVisibility(View.VISIBLE);
            holder.imageViewRole.setImageResource(R.drawable.image_admin);
            holder.textViewShield.setVisibility(View.GONE);
            holder.textViewName.setTextColor(sColorNicknameAdmin);
            hideAllGuessView(holder);
        }else{ // 非管理员
        	// Only non-local users can be shielded, so the local user's row never shows the shield
        	// label.
        	boolean isShield = false;
        	if(mUserInfoManager.isLocalUserId(userId)){ // 本地用户
        		holder.imageViewPic.setImageBitmap(mUserInfoManager.getLocalUserBitmap());
        		// The local user's guess comes from getGuess(), while other users' guesses are
        		// looked up by id with getUserGuess.
        		Guess guess = GuessManager.getInstance().getGuess();
        		processGuessView(holder,guess);
        	}else{ // 其他用户
            	isShield = mApplication.isUserShield(userId);
                holder.imageViewPic.setImageBitmap(app.requestBitmap(info.getAvatar()));
                // Shielded users show no guess data at all, whatever GuessManager holds for them.
                if(isShield){
                	hideAllGuessView(holder);
                }else{
                	Guess guess = GuessManager.getInstance().getUserGuess(userId);
                	processGuessView(holder,guess);
                }
        	}
        	if(isShield){
        		holder.textViewShield.setVisibility(View.VISIBLE);
        	}else{
        		holder.textViewShield.setVisibility(View.GONE);
        	}
        	// A non-null prefix marks a guest: it sets the guest badge and colour here, and it is
        	// prepended to the nickname below.
        	guestsNickPrefix = mApplication.getGuestsNickPrefix(userId);
        	hasGuests = guestsNickPrefix != null;
        	if(hasGuests){ // 有嘉宾头衔
                holder.imageViewRole.setVisibility(View.VISIBLE);
                holder.imageViewRole.setImageResource(R.drawable.image_guests_big);
                holder.textViewName.setTextColor(sColorNicknameGuests);
        	}else{
                holder.imageViewRole.setVisibility(View.GONE);
                holder.textViewName.setTextColor(sColorNicknameNormal);
        	}
        }
        if(hasGuests){
        	holder.textViewName.setText(guestsNickPrefix + info.getNickName());
        }else{
            holder.textViewName.setText(info.getNickName());
        }
        return convertView;
    }
    
	private void hideAllGuessView(ViewHolder holder){		
		holder.imageViewSupport.setVisibility(View.GONE);
		holder.textViewSupport.setVisibility(View.GONE);
		holder.imageViewScore.setVisibility(View.GONE);
		holder.textViewScore.setVisibility(View.GONE);
	}
	
	/**
	 * The support pair and the score pair are shown or hidden independently, each by whether its
	 * own value is null; a null guess hides all four views.
	 */
	private void processGuessView(ViewHolder holder,Guess guess){
		if(guess == null){
			hideAllGuessView(holder);
		}else{
			if(guess.getSupport() != null){
				holder.imageViewSupport.setVisibility(View.VISIBLE);
				holder.textViewSupport.setVisibility(View.VISIBLE);
				// Type 1 picks red; any other type, 0 included, picks blue.
				if(guess.getType() == 1){
					holder.imageViewSupport.setImageResource(R.drawable.image_support_red);
					holder.textViewSupport.setTextColor(sColorSupportRed);
				}else{
					holder.imageViewSupport.setImageResource(R.drawable.image_support_blue);
					holder.textViewSupport.setTextColor(sColorSupportBlue);
				}
				holder.textViewSupport.setText(guess.getSupport());
			}else{
				holder.imageViewSupport.setVisibility(View.GONE);
				holder.textViewSupport.setVisibility(View.GONE);
			}
			if(guess.getScore() == null){
				holder.imageViewScore.setVisibility(View.GONE);
				holder.textViewScore.setVisibility(View.GONE);
			}else{
				holder.imageViewScore.setVisibility(View.VISIBLE);
				holder.textViewScore.setVisibility(View.VISIBLE);
				holder.imageViewScore.setImageResource(R.drawable.image_guess);
				holder.textViewScore.setText(guess.getScore());
			}
		}
	}

    /**
     * Child views of one row, looked up once at inflation and reused on every rebind.
     */
    private static class ViewHolder{
        ImageView imageViewPic;
        TextView textViewName;
        ImageView imageViewRole;
        TextView textViewShield;
        ImageView imageViewSupport;
        TextView textViewSupport;
        ImageView imageViewScore;
        TextView textViewScore;
    }
}
