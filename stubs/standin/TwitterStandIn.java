/*
 * STAND-IN: Twitter's API server (api.twitter.com), routed here by NetworkStandIn. It hands out
 * OAuth request and access tokens, and stores the statuses posted with their pictures, all in
 * memory. approve plays the part of Twitter's authorization page.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TwitterStandIn implements NetworkStandIn.Server
{
	public String screenName = "player";
	public boolean online = true;
	/** Statuses posted: text, then the picture's bytes. */
	public final List<Object[]> statuses = new ArrayList<Object[]>();
	private final Set<String> requestTokens = new HashSet<String>();
	/** Verifier to the request token it was handed out for. */
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Set<String> accessTokens = new HashSet<String>();
	
	public void reset()
	{
		online = true;
		statuses.clear();
		requestTokens.clear();
		verifiers.clear();
		accessTokens.clear();
	}
	
	/** The user allows the app on the authorization page: gives the verifier for the callback. */
	public synchronized String approve(String requestToken)
	{
		if (!requestTokens.contains(requestToken))
			return null;
		String verifier = UUID.randomUUID().toString();
		verifiers.put(verifier, requestToken);
		return verifier;
	}
	
	@Override
	public synchronized NetworkStandIn.Answer answer(String method, URL url, String authorization, Map<String, String> params, Map<String, byte[]> files) throws IOException
	{
		if (!online)
			throw new IOException("api.twitter.com refused the connection");
		// OAuth parameters come in the Authorization header or in the form
		Map<String, String> oauth = new HashMap<String, String>();
		if (authorization != null && authorization.startsWith("OAuth "))
			NetworkStandIn.parseForm(authorization.substring(6).replace("\"", "").replace(",", "&").replace(" ", ""), oauth);
		oauth.putAll(params);
		if (!oauth.containsKey("oauth_consumer_key"))
			return new NetworkStandIn.Answer(401, "text/plain", "Unauthorized");
		String path = url.getPath();
		String token = oauth.get("oauth_token");
		if (path.equals("/oauth/request_token"))
		{
			String requestToken = UUID.randomUUID().toString();
			requestTokens.add(requestToken);
			return new NetworkStandIn.Answer(200, "text/plain", "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		}
		if (path.equals("/oauth/access_token") && token != null && token.equals(verifiers.remove(oauth.get("oauth_verifier"))))
		{
			String accessToken = UUID.randomUUID().toString();
			accessTokens.add(accessToken);
			return new NetworkStandIn.Answer(200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&user_id=1&screen_name=" + screenName);
		}
		if (path.startsWith("/1.1/statuses/update") && accessTokens.contains(token) && params.containsKey("status"))
		{
			statuses.add(new Object[] {params.get("status"), files.get("media[]")});
			try
			{
				return new NetworkStandIn.Answer(200, "application/json", new JSONObject().put("id", statuses.size())
						.put("text", params.get("status")).toString());
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
		return new NetworkStandIn.Answer(401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
	}
}
