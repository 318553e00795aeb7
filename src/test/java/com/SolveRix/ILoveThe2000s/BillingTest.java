/*
 * Checks the coins store and the premium upgrade against the billing service bound in GameTest,
 * whose price table holds all five coin packs and the upgrade. Buys reach the store as intent
 * sender requests, read back through Robolectric's shadows, and their answers come back through
 * onActivityResult. Purchase signatures are checked with Security.verifyPurchase, which is also
 * tested on its own with a fresh RSA key pair.
 */
package com.SolveRix.ILoveThe2000s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class BillingTest extends GameTest
{
	private Button pack(int id)
	{
		Dialog store = ShadowDialog.getLatestDialog();
		return (Button) store.findViewById(id);
	}
	
	/** The SKU that the store's purchase screen opens with for the last buy intent. */
	private String skuOfLastBuyIntent()
	{
		// Sending the pending intent starts the store's purchase screen, whose ITEM_ID extra names
		// the SKU the game asked for.
		shadowOf(guess).getLastIntentSenderRequest().send();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("ITEM_ID");
	}
	
	@Test
	public void storeShowsThePacksPricesAndDisablesMissingOnes()
	{
		// With no price for coin_4500, its button stays disabled while the other packs show their
		// prices.
		billing.prices.remove("coin_4500");
		start();
		click(R.id.btncoins);
		assertEquals("$0.99", pack(R.id.coinsStore_C350).getText().toString());
		assertEquals("$14.99", pack(R.id.coinsStore_C10000).getText().toString());
		assertTrue(pack(R.id.coinsStore_C2000).isEnabled());
		assertFalse(pack(R.id.coinsStore_C4500).isEnabled());
	}
	
	@Test
	public void noBillingServiceShowsTheNotice()
	{
		// Without the filter, binding to the billing service fails and the store cannot open.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).clearIntentFilterForService(play);
		start();
		click(R.id.btncoins);
		assertEquals("Sorry. Unable to load the coins store. Please check the data connection", latestToast());
	}
	
	@Test
	public void aBuyWhoseResultFailsVerificationCreditsNothing()
	{
		start();
		click(R.id.btncoins);
		pack(R.id.coinsStore_C2000).performClick();
		assertEquals("coin_2000", skuOfLastBuyIntent());
		// A second buy replaces the first as the latest request, so its SKU and request code 104
		// are what get checked.
		pack(R.id.coinsStore_C750).performClick();
		assertEquals("coin_750", skuOfLastBuyIntent());
		assertEquals(104, shadowOf(guess).getLastIntentSenderRequest().requestCode);
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
			.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coin_750\",\"purchaseToken\":\"t1\"}")
			.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// The response code says success but the signature does not verify, so coins stay at the
		// starting 150.
		guess.onActivityResult(104, Activity.RESULT_OK, result);
		assertEquals(150, Guess.coins);
	}
	
	@Test
	public void upgradeAnsweredAlreadyPurchasedStaysFree() throws Exception
	{
		// The owned record carries the same unverifiable signature, so neither the upgrade answer
		// nor the restore may grant premium.
		billing.addOwnedItem("upgrade_premium_version", "{\"productId\":\"upgrade_premium_version\"}", "c2lnbmF0dXJl");
		start();
		click(R.id.btninfo);
		click(R.id.Settings_upgradeToPremium);
		assertFalse(guess.premiumVersion);
		click(R.id.Settings_RestoreInApp);
		// Gives the restore time to finish before the settings screen is reopened.
		Thread.sleep(500);
		click(R.id.Settings_Btn_Back);
		click(R.id.btninfo);
		assertFalse(guess.premiumVersion);
		assertTrue(guess.findViewById(R.id.Settings_upgradeToPremium).isShown());
	}
	
	@Test
	public void securityVerifiesOnlyTheSignersData() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair signer = generator.generateKeyPair();
		String key = Base64.encodeToString(signer.getPublic().getEncoded(), Base64.DEFAULT);
		String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
		String data = "{\"productId\":\"coin_350\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		String signed = Base64.encodeToString(signature.sign(), Base64.DEFAULT);
		
		// Only the untouched data with the signer's key passes; changed data, another key, empty
		// data and a null signature all fail.
		assertTrue(Security.verifyPurchase(key, data, signed));
		assertFalse(Security.verifyPurchase(key, data.replace("350", "10000"), signed));
		assertFalse(Security.verifyPurchase(otherKey, data, signed));
		assertFalse(Security.verifyPurchase(key, "", signed));
		assertFalse(Security.verifyPurchase(key, data, null));
	}
}
