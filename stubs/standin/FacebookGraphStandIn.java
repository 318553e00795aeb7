/*
 * STAND-IN: Facebook's Graph API server (graph.facebook.com), routed here by NetworkStandIn. It
 * keeps in memory what the start or a test gives it (the user, the tokens it issued to the user and
 * the permissions granted, friends, scores) and what the game sends (scores, photos), and answers
 * from that state, one request or a batch of them.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookGraphStandIn implements NetworkStandIn.Server
{
	/** Tokens issued to the user. */
	public final Set<String> accessTokens = new HashSet<String>();
	/** Permissions the user granted to the app. */
	public final List<String> permissions = new ArrayList<String>();
	public String userId;
	public String userName;
	public boolean online = true;
	/** Friends of the user, id to name. */
	public final Map<String, String> friends = new LinkedHashMap<String, String>();
	/** Scores posted to the app, user id to score. */
	public final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
	/** Photos posted: caption, then the picture's bytes. */
	public final List<Object[]> photos = new ArrayList<Object[]>();
	
	public void reset()
	{
		userId = userName = null;
		accessTokens.clear();
		permissions.clear();
		online = true;
		friends.clear();
		scores.clear();
		photos.clear();
	}
	
	@Override
	public synchronized NetworkStandIn.Answer answer(String method, URL url, String authorization, Map<String, String> params, Map<String, byte[]> files) throws IOException
	{
		if (!online)
			throw new IOException("graph.facebook.com refused the connection");
		String path = url.getPath().replaceFirst("^/v[0-9.]+", "");
		try
		{
			if (method.equals("GET") && path.matches("/[0-9]+") && params.containsKey("fields"))
				return ok(new JSONObject());
			if (method.equals("POST") && path.matches("/?") && params.containsKey("batch"))
				return batch(new JSONArray(params.get("batch")));
			if (!accessTokens.contains(params.get("access_token")))
				return error(190, "OAuthException", "Invalid OAuth access token.");
			if (method.equals("GET") && path.equals("/me"))
				return ok(user(userId));
			if (method.equals("GET") && path.equals("/me/friends"))
			{
				JSONArray data = new JSONArray();
				for (String id : friends.keySet())
					data.put(user(id));
				return ok(new JSONObject().put("data", data));
			}
			if (method.equals("GET") && path.equals("/me/permissions"))
			{
				JSONArray data = new JSONArray();
				for (String permission : permissions)
					data.put(new JSONObject().put("permission", permission).put("status", "granted"));
				return ok(new JSONObject().put("data", data));
			}
			if (method.equals("GET") && path.matches("/[0-9]+/scores"))
				return ok(new JSONObject().put("data", getScores()));
			if (method.equals("POST") && path.equals("/me/scores") && params.containsKey("score"))
			{
				scores.put(userId, Integer.parseInt(params.get("score")));
				return ok(new JSONObject().put("success", true));
			}
			if (method.equals("POST") && path.equals("/me/photos") && files.containsKey("picture"))
			{
				photos.add(new Object[] {params.get("name"), files.get("picture")});
				return ok(new JSONObject().put("id", String.valueOf(photos.size())));
			}
			return error(100, "GraphMethodException", "Unsupported request: " + method + " " + path);
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}
	
	/** Answers each entry of a batch as its own request: the array of their codes and bodies. */
	private NetworkStandIn.Answer batch(JSONArray entries) throws IOException, JSONException
	{
		JSONArray answers = new JSONArray();
		for (int i = 0; i < entries.length(); i++)
		{
			URL url = new URL("https://graph.facebook.com/" + entries.getJSONObject(i).getString("relative_url"));
			Map<String, String> params = new LinkedHashMap<String, String>();
			NetworkStandIn.parseForm(url.getQuery(), params);
			NetworkStandIn.Answer answer = answer(entries.getJSONObject(i).getString("method"), url, null, params, new HashMap<String, byte[]>());
			answers.put(new JSONObject().put("code", answer.code).put("body", new String(answer.body, "UTF-8")));
		}
		return new NetworkStandIn.Answer(200, "application/json", answers.toString());
	}
	
	private JSONObject user(String id) throws JSONException
	{
		return new JSONObject().put("id", id).put("name", id.equals(userId) ? userName : friends.get(id));
	}
	
	private JSONArray getScores() throws JSONException
	{
		List<Map.Entry<String, Integer>> ranking = new ArrayList<Map.Entry<String, Integer>>(scores.entrySet());
		Collections.sort(ranking, new Comparator<Map.Entry<String, Integer>>()
		{
			@Override
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b)
			{
				return b.getValue() - a.getValue();
			}
		});
		JSONArray data = new JSONArray();
		for (Map.Entry<String, Integer> score : ranking)
			data.put(new JSONObject().put("user", user(score.getKey())).put("score", score.getValue()));
		return data;
	}
	
	private static NetworkStandIn.Answer ok(JSONObject body)
	{
		return new NetworkStandIn.Answer(200, "application/json", body.toString());
	}
	
	private static NetworkStandIn.Answer error(int code, String type, String message) throws JSONException
	{
		return new NetworkStandIn.Answer(400, "application/json", new JSONObject().put("error",
				new JSONObject().put("message", message).put("type", type).put("code", code)).toString());
	}
}
