/*
 * Supplies offers from a remote REST offer service to the OfferProvider framework, and reads and
 * redeems the points those offers earn. Each network operation is wrapped in a Runnable posted to
 * the shared session manager. That task first fetches a session id into the session field, then
 * sends a JSON POST built by the shared Jackson mapper. Only getOffers blocks its caller until its
 * task ends; spendPoints, checkRewards and startOffer return at once. checkRewards stores the
 * balance it read in getBalancesRes and spendPoints later redeems that stored balance, so a redeem
 * happens only after a successful balance read.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class W3iOffers extends OfferProvider {
	private static final String TAG = W3iOffers.class.getName();

	/**
	 * Jackson ignores getters and setters on this class and maps fields by default visibility, so
	 * the public id and currencyID fields are written and read directly by serialise and
	 * deserialise.
	 */
	@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.DEFAULT)
	public static class W3iOffer extends Offer implements NonObfuscatable {
		public int id;
		public int currencyID;

		/**
		 * Returns this so getOffers can chain these calls with the inherited setters when building
		 * an offer.
		 */
		private W3iOffer setID(int id) {
			this.id = id;
			return this;
		}
		private W3iOffer setCurrencyID(int currencyID) {
			this.currencyID = currencyID;
			return this;
		}
	}
	
	/**
	 * Enables the shared session manager for as long as this provider lives, and finish disables
	 * it again. CACHING_TIME is set to 0 here.
	 */
	public W3iOffers() {
		providerID = "w3i";
		CACHING_TIME = 0;
		AdManager.getAdManagerCallback().getW3iSessionManager().enable();
	}
	@Override
	public void finish() {
		super.finish();
		AdManager.getAdManagerCallback().getW3iSessionManager().disable();
	}

	/**
	 * Ignores the requested value and stores 1 as the minimum.
	 */
	@Override
	public void setMinPoints(int minPoints) {
		this.minPoints = 1;
	}
	
	// JSON to java POJO
	@SuppressWarnings("serial")
	public static class TSession implements NonObfuscatable {
		public long SessionId;
		public String SessionIdAsString;

		public TSession() { }
		/**
		 * Keeps the id both as a number and as its decimal text; for example, id 42 gives
		 * SessionIdAsString "42".
		 */
		public TSession(long id) {
			SessionId = id;
			SessionIdAsString = "" + id;
		}
	}
	
	public static class TMessage implements NonObfuscatable {
		public String DisplayName;
		public String DisplayText;
		public String ReferenceName;
	}

	public static class GetOffersReq implements NonObfuscatable {
		public static class TGetQualifiedOffersInputs {
			public int OfferIndexStart;
			/**
			 * With these defaults a request asks for offers from index 0 to 10, with sort column
			 * and sort direction 0.
			 */
			public int OfferIndexStop = 10;
			public int SortColumn;
			public int SortDirection;
		};
		public TSession Session = new TSession();
		public TGetQualifiedOffersInputs GetQualifiedOffersInputs = new TGetQualifiedOffersInputs();
	}

	public static class GetOffersRes implements NonObfuscatable {
		public static class TCurrency {
			public int DevicePayoutAmount;
			public String DisplayName;
			public String ExternalCurrencyId;
			public int Id;
			public boolean IsDefault;
		};
		public static class TOffer {
			public TCurrency[] Currencies;
			public String DisplayName;
			public String FullConversionActionMessage;
			public int Id;
			public boolean IsFeatured;
			public int PayoutConversionType;
			public float PublisherPayoutAmount;
			public float PurchasePrice;
			public String SaveOfferClickUrl;
			public String ShortConversionActionMessage;
			public String SmallIconUrl;
		};
	
		public TMessage[] Messages;
		public TOffer[] Offers;
		public int TotalOfferCount;
	}

	public static class SaveOfferClickReq implements NonObfuscatable {
		public TSession Session;
		public int OfferId;
		public int PublisherCurrencyId;
	}

	public static class SaveOfferClickRes implements NonObfuscatable {
		public TMessage[] Messages;
		public String RedirectUrl;
	}
	
	public static class GetBalanceReq implements NonObfuscatable {
		public TSession Session;
		public String PreviousBalanceDateTime;
	}
	
	public static class GetBalanceRes implements NonObfuscatable {
		public static class TBalance {
			public int Amount;
			public String DisplayName;
			public String ExternalCurrencyId;
			public int Id;
		};

		public String BalanceDateTime;
		public TBalance[] Balances;
		public TMessage[] Messages;
	}
	
	public static class RedeemBalanceReq implements NonObfuscatable {
		public TSession Session;
		public String BalanceDateTime;
	}

	public static class RedeemBalanceRes implements NonObfuscatable {
		public TMessage[] Messages;
		public String ReceiptId;
	}

	/**
	 * One mapper is shared by every request and by serialise and deserialise, and the static block
	 * configures it once before any instance uses it.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		// Extra JSON fields are skipped instead of failing, a single value where an array is
		// expected is read as a one-element array, and setters are never used to fill objects.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
	}
	
	/**
	 * Each posted task overwrites this with the current session id right before its request;
	 * startOfferClick reads it after the click task has set it.
	 */
	private TSession session;
	/**
	 * Last non-empty balance reply read by checkRewards, or null; spendPoints captures it as the
	 * balance to redeem.
	 */
	private GetBalanceRes getBalancesRes;

	@Override
	protected void getOffers(String country, final List<Offer> offers) {
		// done is a one-element array so the anonymous task can set it, and lock and cond hand
		// that flag back to the waiting caller.
		final Lock lock = new ReentrantLock();
		final Condition cond = lock.newCondition();
		final boolean[] done = new boolean[1];

		// The caller holds the lock from before the post until await releases it, so the task
		// cannot set done and signal before the caller is waiting.
		lock.lock();
		try {
			AdManager.getAdManagerCallback().getW3iSessionManager().post(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							session = new TSession(AdManager.getAdManagerCallback().getW3iSessionManager().getSessionId());
						} catch (W3iSessionManager.NoSessionException ex) {
							// Without a session no request is made, but the outer finally still
							// sets done, so the caller returns with offers unchanged.
							return;
						}
		
						HttpClient httpClient = null;
						try {
							httpClient = new DefaultHttpClient();
							
							HttpPost post = new HttpPost("https://api.w3i.com/PublicServices/AfppApiRestV1.svc/Offer/Qualified/Get");
							post.setHeader("Accept", "application/json");
							post.setHeader("content-type", "application/json");
							
							// Create the POJO request
							GetOffersReq request = new GetOffersReq();
							// Only the session replaces the default; the offer index and sort
							// inputs keep their defaults.
							request.Session = session;
							
							String json = mapper.writeValueAsString(request);
							post.setEntity(new StringEntity(json, HTTP.UTF_8));
				
							HttpResponse response = httpClient.execute(post);
							StatusLine statusLine = response.getStatusLine();
							if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
								HttpEntity entity = response.getEntity();
								if(entity != null) {
									try {
										String body = EntityUtils.toString(entity,  HTTP.UTF_8);
										GetOffersRes res = mapper.readValue(body, GetOffersRes.class);
										// Offers is read only when the service reports a positive
										// total count.
										if(res.TotalOfferCount > 0) {
											for(GetOffersRes.TOffer offer : res.Offers) {
												// Each offer is scored by its first currency's
												// device payout and kept only if integer division by
												// the points divisor gives at least 1. With a
												// divisor of 10, a payout of 25 gives 2 and is kept,
												// while a payout of 7 gives 0 and is dropped.
												int score = offer.Currencies[0].DevicePayoutAmount;
												if(score / Offers.getOffersCallback().offersPointsDivisor() > 0) {
													// The first currency's id is kept so startOfferClick
													// can send it as PublisherCurrencyId.
													offers.add(new W3iOffer().setID(offer.Id).setCurrencyID(offer.Currencies[0].Id).setTitle(offer.DisplayName).setThumb(offer.SmallIconUrl).setRequiredAction(offer.ShortConversionActionMessage).setPoints(score));
												}
											}
										}
									} finally {
										// Consuming the entity releases the connection even when
										// reading or parsing the body throws.
										entity.consumeContent();
									}
								}
							}
						} catch (IOException ex) {
							// request failed, no offers are added
						} finally {
							if(httpClient != null) {
								// Each request uses its own client, which is shut down here
								// whether the request succeeded or not.
								httpClient.getConnectionManager().shutdown();
							}	
						}
					} finally {
						// always wake up the waiting caller
						lock.lock();
						try {
							// done is set while holding the lock, so the caller sees it once it
							// wakes and retakes the lock.
							done[0] = true;
							cond.signal();
						} finally {
							lock.unlock();
						}
					}
				}
			});
			
			// Waits until the request has finished, also over an interrupt or a spurious wakeup.
			while (!done[0]) {
				try {
					// await releases the lock while waiting and takes it back before returning.
					cond.await();
				} catch (InterruptedException ex) {
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public void spendPoints(int points) {
		// clearCache runs on the caller's thread before the redeem task is queued.
		clearCache();
		// The balance these points came from, taken now: a later checkRewards() replaces or clears
		// the field before the redeem below runs.
		final GetBalanceRes balance = getBalancesRes;
		// The points argument is not sent. The redeem names the whole stored balance by its
		// timestamp, and any failure or non-OK reply is dropped.
		AdManager.getAdManagerCallback().getW3iSessionManager().post(new Runnable() {
			@Override
			public void run() {
				if (balance == null) {
					// no balance has been read, so there is none to redeem
					return;
				}
				try {
					session = new TSession(AdManager.getAdManagerCallback().getW3iSessionManager().getSessionId());
				} catch (W3iSessionManager.NoSessionException ex) {
					return;
				}
				
				RedeemBalanceReq request = new RedeemBalanceReq();
				request.Session = session;
				// Redeems the balance read by the checkRewards() call that gave these points,
				// identified by its timestamp.
				request.BalanceDateTime = balance.BalanceDateTime;

				HttpClient httpClient = null;
				try {
					httpClient = new DefaultHttpClient();
					
					HttpPost post = new HttpPost("https://api.w3i.com/PublicServices/AfppApiRestV1.svc/Device/Balance/Redeem/Put");
					post.setHeader("Accept", "application/json");
					post.setHeader("content-type", "application/json");
		
					String json = mapper.writeValueAsString(request);
					post.setEntity(new StringEntity(json, HTTP.UTF_8));
		
					HttpResponse response = httpClient.execute(post);
					StatusLine statusLine = response.getStatusLine();
					if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if(entity != null) {
							try {
								String body = EntityUtils.toString(entity,  HTTP.UTF_8);
								// The reply is parsed, but its receipt id and messages are not
								// used.
								mapper.readValue(body, RedeemBalanceRes.class);
							} finally {
								entity.consumeContent();
							}
						}
					}
				} catch (IOException ex) {
					// request failed, ignored
				} finally {
					if(httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}	
				}
			}
		});
	}
	
	@Override
	void checkRewards() {
		AdManager.getAdManagerCallback().getW3iSessionManager().post(new Runnable() {
			@Override
			public void run() {
				try {
					session = new TSession(AdManager.getAdManagerCallback().getW3iSessionManager().getSessionId());
				} catch (W3iSessionManager.NoSessionException ex) {
					return;
				}
				
				GetBalanceReq request = new GetBalanceReq();
				request.Session = session;
				
				// Cleared before the request, so a failed, non-OK or empty reply leaves no earlier
				// balance for spendPoints to redeem.
				getBalancesRes = null;

				HttpClient httpClient = null;
				try {
					httpClient = new DefaultHttpClient();
					
					HttpPost post = new HttpPost("https://api.w3i.com/PublicServices/AfppApiRestV1.svc/Device/Balance/Available/Get");
					post.setHeader("Accept", "application/json");
					post.setHeader("content-type", "application/json");
		
					String json = mapper.writeValueAsString(request);
					post.setEntity(new StringEntity(json, HTTP.UTF_8));
		
					HttpResponse response = httpClient.execute(post);
					StatusLine statusLine = response.getStatusLine();
					if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if(entity != null) {
							try {
								String body = EntityUtils.toString(entity,  HTTP.UTF_8);
								GetBalanceRes res = mapper.readValue(body, GetBalanceRes.class);
								// Only the first balance is reported. For a reply with amounts 30
								// and 5, gotPoints receives 30, while the stored reply still
								// carries both.
								if(res.Balances.length > 0) {
									getBalancesRes = res;
									AdManager.getAdManagerCallback().gotPoints(W3iOffers.this, res.Balances[0].Amount);
								}
							} finally {
								entity.consumeContent();
							}
						}
					}
				} catch (IOException ex) {
					// request failed, ignored
				} finally {
					if(httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}	
				}
			}
		});
	}
	
	@Override
	public void startOffer(final Offer offer) {
		// The superclass call runs first on the caller's thread; the click request follows later
		// in the posted task.
		super.startOffer(offer);
		AdManager.getAdManagerCallback().getW3iSessionManager().post(new Runnable() {
			@Override
			public void run() {
				try {
					session = new TSession(AdManager.getAdManagerCallback().getW3iSessionManager().getSessionId());
				} catch (W3iSessionManager.NoSessionException ex) {
					return;
				}
				// Only a W3iOffer is accepted here; any other Offer throws ClassCastException
				// inside the task.
				startOfferClick((W3iOffer)offer);
			}
		});
	}
	
	/**
	 * Being synchronized keeps click requests from this provider one at a time. Sends the offer
	 * and currency ids with the session set by the calling task. If the reply carries a non-empty
	 * redirect URL, it opens that URL through main with an ACTION_VIEW intent; every other outcome
	 * is dropped silently.
	 */
	private synchronized void startOfferClick(W3iOffer offer) {
		SaveOfferClickReq request = new SaveOfferClickReq();
		request.Session = session;
		request.OfferId = offer.id;
		request.PublisherCurrencyId = offer.currencyID;
		
		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			
			HttpPost post = new HttpPost("https://api.w3i.com/PublicServices/AfppApiRestV1.svc/Device/Offer/Click/Put");
			post.setHeader("Accept", "application/json");
			post.setHeader("content-type", "application/json");

			String json = mapper.writeValueAsString(request);
			post.setEntity(new StringEntity(json, HTTP.UTF_8));

			HttpResponse response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if(entity != null) {
					try {
						String body = EntityUtils.toString(entity,  HTTP.UTF_8);
						SaveOfferClickRes res = mapper.readValue(body, SaveOfferClickRes.class);
						
						if(res.RedirectUrl != null && res.RedirectUrl.length() > 0) {
					    	Uri uri = Uri.parse(res.RedirectUrl);
					    	Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
					        main.startActivity(urlIntent);
						}
					} finally {
						entity.consumeContent();
					}
				}
			}
		} catch (IOException ex) {
			// request failed, ignored
		} finally {
			if(httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}	
		}
	}
	
	@Override
	protected String serialise(List<Offer> offers) {
		// Returns null when Jackson cannot write the list, so callers get null instead of an
		// exception.
		String json = null;
		try {
			json = mapper.writeValueAsString(offers);
		} catch(IOException ex) {
			json = null;
		}
		return json;
	}
	
	@Override
	protected List<Offer> deserialise(String json) {
		List<Offer> offers = null;
		try {
			// Reads every element as a W3iOffer so id and currencyID survive a round trip through
			// serialise; returns null on any parse error.
			offers = mapper.readValue(json, new TypeReference<List<W3iOffer>>() {});
		} catch(IOException ex) {
			offers = null;
		}
		return offers;
	}

}
