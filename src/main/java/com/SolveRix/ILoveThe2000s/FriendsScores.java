/*
 * Sends an asynchronous Graph API request for the app's scores from the constructor. On a
 * successful response, showScores reads each item's user id, name and score, sorts them highest
 * first and rebuilds the panel. While building the rows it hands the current user's rank to Guess
 * and every other entry to the invite-reward check. entries stays empty until the response
 * arrives, so hasFriendAlreadyInstalledTheGame returns false before then.
 */
package com.SolveRix.ILoveThe2000s;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The Facebook friends' scoreboard: asks the Graph API for the app's scores and fills the panel
 * with a row each, highest first. Friends who appear there and were invited earn their reward.
 */
public class FriendsScores
{
	private Guess guess;
	private LinearLayout friendsPanel;
	private ArrayList<ScoreboardEntry> entries = new ArrayList<ScoreboardEntry>();
	
	public FriendsScores(Guess guess, LinearLayout friendsPanel)
	{
		this.guess = guess;
		this.friendsPanel = friendsPanel;
		Request.newGraphPathRequest(Session.getActiveSession(), guess.getFBAppID() + "/scores", new Request.Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				if (response.getError() == null && response.getGraphObject() != null)
					showScores(response.getGraphObject().getInnerJSONObject().optJSONArray("data"));
			}
		}).executeAsync();
	}
	
	private void showScores(JSONArray data)
	{
		if (data == null)
			return;
		for (int i = 0; i < data.length(); i++)
		{
			JSONObject score = data.optJSONObject(i);
			// Items without a user object are skipped. A missing id or name reads as empty and a
			// missing score as 0.
			JSONObject user = score == null ? null : score.optJSONObject("user");
			if (user != null)
				entries.add(new ScoreboardEntry(user.optString("id"), user.optString("name"), score.optInt("score")));
		}
		Collections.sort(entries, new Comparator<ScoreboardEntry>()
		{
			@Override
			public int compare(ScoreboardEntry a, ScoreboardEntry b)
			{
				return b.getScore() - a.getScore();
			}
		});
		friendsPanel.removeAllViews();
		for (int rank = 1; rank <= entries.size(); rank++)
		{
			ScoreboardEntry entry = entries.get(rank - 1);
			TextView row = new TextView(guess);
			row.setTextColor(0xFFFFFFFF);
			// Example: rank 1 with score 42 and listSize 120 shows "1. name   42/120".
			row.setText(rank + ". " + entry.getName() + "   " + entry.getScore() + "/" + ScoreboardEntry.listSize);
			friendsPanel.addView(row);
			if (entry.getId().equals(Guess.fbUserID))
				guess.setMyPosition(rank);
			else
				guess.checkAndRewardForFBFriendInvite(entry);
		}
		// The panel height is adjusted only when some row was added.
		if (!entries.isEmpty())
			guess.setFbPanelHeight();
	}
	
	public boolean hasFriendAlreadyInstalledTheGame(String id)
	{
		for (ScoreboardEntry entry : entries)
			if (entry.getId().equals(id))
				return true;
		return false;
	}
}
