/*
 * Groups review comments into conversations keyed by old line, new line and file path, then finds
 * the conversation that belongs to a diff line. Builder fills the map from a comment collection
 * and BuilderEmpty yields a map with no conversations. getConversation turns a diff CodeLine into
 * the same key form, so the lookup matches how comments were stored.
 */
package com.alnodex.jira.git.services.comments;

import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationsMap
{
	/**
	 * Gives a map in which every lookup returns null.
	 */
	public static class BuilderEmpty
	{
		public ConversationsMap build()
		{
			return new ConversationsMap(new HashMap<String, List<CommentData>>());
		}
	}
	
	public static class Builder
	{
		public ConversationsMap build(Collection<CommentData> comments)
		{
			// Comments sharing a key are appended in the collection's iteration order.
			Map<String, List<CommentData>> conversations = new HashMap<String, List<CommentData>>();
			for (CommentData comment : comments)
			{
				String key = conversationKey(comment.getOldLineNumber(), comment.getNewLineNumber(), comment.getFilename());
				if (!conversations.containsKey(key))
				{
					conversations.put(key, new ArrayList<CommentData>());
				}
				conversations.get(key).add(comment);
			}
			return new ConversationsMap(conversations);
		}
	}

	private final Map<String, List<CommentData>> conversations;

	private ConversationsMap(Map<String, List<CommentData>> conversations)
	{
		this.conversations = conversations;
	}

	@SuppressWarnings("deprecation")
	public List<CommentData> getConversation(SourceFile file, CodeLine codeLine, String commitId)
	{
		Long oldLine;
		Long newLine;
		// An added line has no old number and a deleted line has no new number, so those sides
		// become 0, matching the 0 used for null line numbers in conversationKey.
		switch (codeLine.getType())
		{
			case ADD:
				oldLine = 0L;
				newLine = codeLine.getLineNoNew();
				break;
			case DELETE:
				oldLine = codeLine.getLineNo();
				newLine = 0L;
				break;
			default:
				oldLine = codeLine.getLineNo();
				newLine = codeLine.getLineNoNew();
		}
		List<CommentData> comments = conversations.get(conversationKey(oldLine, newLine, file.getPath()));
		// Returns null when no comment matches, and otherwise a copy, so callers can change the
		// list without touching the map.
		return null == comments ? null : new ArrayList<CommentData>(comments);
	}

	private static String conversationKey(Long oldLineNumber, Long newLineNumber, String filename)
	{
		return (oldLineNumber != null ? oldLineNumber : 0) + ":" + (newLineNumber != null ? newLineNumber : 0) + ":" + filename;
	}
}
