-- Part of the stand-in for the app's XMPP server (stubs/prosody.cfg.lua loads it on the MUC
-- component): counts the messages posted in each room and gives the count in the room's disco#info
-- form as muc#roominfo_postcount, where SparkSystem reads a topic room's post count. The count is
-- kept in the room's data, so a persistent room keeps it when prosody saves the room.

module:hook("muc-broadcast-message", function(event)
	if event.stanza:get_child("body") then
		event.room._data.postcount = (event.room._data.postcount or 0) + 1;
	end
end);

module:hook("muc-disco#info", function(event)
	table.insert(event.form, { name = "muc#roominfo_postcount", label = "Number of posts" });
	event.formdata["muc#roominfo_postcount"] = tostring(event.room._data.postcount or 0);
end);
