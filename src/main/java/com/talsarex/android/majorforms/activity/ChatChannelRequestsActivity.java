/*
 * Reuses the member list screen for pending join requests: it swaps the empty-list text and the
 * reload action, and turns a tap on a member into an accept or decline dialog. The choice is sent
 * through processMemberRequest with the matching action name.
 */
package com.talsarex.android.majorforms.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talsarex.android.majorforms.chat.ChatMember;
import com.talsarex.android.majorforms_1014.R;

/** The join requests of a private channel; its owner accepts or declines each. */
public class ChatChannelRequestsActivity extends ChatChannelMembersActivity {

	@Override
	protected int getNoHitsMessage() {
		return R.string.no_join_requests;
	}

	@Override
	protected String getReloadRequestAction() {
		return "chat_channel_get_requests";
	}

	@Override
	protected void onMemberItemClicked(final ChatMember member) {
		new AlertDialog.Builder(this).setTitle(member.name).setMessage(R.string.accept_or_decline)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						processMemberRequest(member, "chat_accept_join_request");
					}
				}).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						processMemberRequest(member, "chat_decline_join_request");
					}
				}).show();
	}
}
