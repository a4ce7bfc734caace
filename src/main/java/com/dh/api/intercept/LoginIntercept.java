/*
 * Screens the result of each SDK call before it reaches the caller's callback. For a successful
 * login it applies real-name verification and play-time rules read from the "indulge" object
 * inside the result's userinfo, but only when DHAPPUtils.isChina reports true for the context.
 * Depending on isRealNameAuth, realNameAuthLevel, indulge and indulgeLevel, it forwards the
 * result, starts the heartbeat, shows sdkInfo as a toast, asks the plugin for real-name
 * verification or account linking, or logs the user out and in again. Each plugin step answers
 * through an anonymous callback, and several of them call intercepor again with fresh data, so the
 * checks repeat on the new login result. A logout result may stop the heartbeat before it is
 * forwarded, and every other api type passes through unchanged.
 */
package com.dh.api.intercept;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dh.api.base.DHBaseInterface;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHAPPUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.IDHPlatformUnion;
import com.dh.update.DHHeartbeatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginIntercept implements DHBaseInterface {

	/**
	 * Runs after an SDK call with that call's requestCode, resultCode and result, and decides
	 * whether, when and with which values the caller's callback fires. It may call itself again
	 * from plugin callbacks with new result data but the same requestCode and resultCode.
	 */
	@Override
	public void intercepor(final Context context, final Object plugin, final String apiType,
			final IDHSDKCallback callback, final int requestCode, final int resultCode, final String result) {
		Log.d("LoginIntercept " + apiType + " " + requestCode + " " + resultCode + " " + result);
		// A resultCode of 1 (the code this method itself uses for failures) or an empty result
		// skips every check and is forwarded as is.
		if (1 == resultCode || TextUtils.isEmpty(result)) {
			if (null != callback) {
				callback.onDHSDKResult(requestCode, resultCode, result);
			}
			return;
		}
		// Outside the region that DHAPPUtils.isChina accepts, no login rules apply and the result
		// passes straight through.
		if (!DHAPPUtils.isChina(context)) {
			if (null != callback) {
				callback.onDHSDKResult(requestCode, resultCode, result);
			}
			return;
		}
		switch (apiType) {
		case "login":
			try {
				// Any JSONException from here on, such as invalid JSON or a missing key read with
				// get or getInt, lands in the catch below and is reported with code 1.
				JSONObject root = new JSONObject(result);
				// A login result without userinfo carries no rules, so it is forwarded untouched.
				if (root == null || !root.has("userinfo")) {
					if (null != callback) {
						callback.onDHSDKResult(requestCode, resultCode, result);
					}
					return;
				}
				// String.valueOf gives the switches below a non-null string even when logintype is
				// not stored as text; a missing logintype throws instead.
				String logintype = String.valueOf(root.get("logintype"));

				String userinfo = "";
				JSONObject errObj = null;
				// userinfo may hold either a JSON string or a nested object. If reading it as a
				// string throws, it is read as an object and used directly; otherwise the string
				// is parsed.
				try {
					userinfo = root.getString("userinfo");
				} catch (JSONException e) {
					errObj = root.getJSONObject("userinfo");
				}
				JSONObject info = null;
				if (errObj == null) {
					info = new JSONObject(userinfo);
				} else {
					info = errObj;
				}

				// Without an indulge object there is nothing to enforce, so the original result is
				// forwarded.
				if (!info.has("indulge")) {
					if (null != callback) {
						callback.onDHSDKResult(requestCode, resultCode, result);
					}
					return;
				}
				JSONObject indulge = info.getJSONObject("indulge");

				final int realNameAuthLevel = indulge.getInt("realNameAuthLevel");
				final int indulgeLevel = indulge.getInt("indulgeLevel");
				final int bindphone = indulge.getInt("bindPhone");
				final int indulges = indulge.getInt("indulge");
				final int isRealNameAuth = indulge.getInt("isRealNameAuth");
				// These two values are read but not kept, so a missing or non-numeric isAdult or
				// age still fails the whole login through the catch below.
				indulge.getInt("isAdult");
				indulge.getInt("age");
				final int heartbeatValue = indulge.getInt("heartbeatValue");
				final String sdkInfo = indulge.getString("sdkInfo");
				Log.d("indulge values " + bindphone + " " + indulges + " " + heartbeatValue);
				// The cast result is checked for null only on the branches that call the plugin.
				final IDHPlatformUnion mPlatformUnion = (IDHPlatformUnion) plugin;

				// Not yet verified: level 1 offers real-name verification, level 2 requires it
				if (isRealNameAuth == 0) {

					// Example: isRealNameAuth 0, realNameAuthLevel 0, indulgeLevel 2,
					// heartbeatValue 1 and a non-empty sdkInfo forward the original result, start
					// the heartbeat and then show sdkInfo as a toast.
					if (realNameAuthLevel == 0) {

						if (null != callback) {
							callback.onDHSDKResult(requestCode, resultCode, result);
						}
						if (heartbeatValue == 1) {
							Log.d("dh start heartbeat");
							// The heartbeat is started with the original login result and the same
							// callback.
							DHHeartbeatManager.autoStart(context, result, callback);
						}
						if (indulgeLevel == 2 && !TextUtils.isEmpty(sdkInfo)) {
							DHUIHelper.ShowToast(context, sdkInfo);
						}
						return;
					} else if(realNameAuthLevel == 1) {
						
						// At level 1 a missing plugin still lets the login through unchanged,
						// unlike level 2 below, which fails it.
						if(mPlatformUnion == null) {
							if (null != callback) {
								callback.onDHSDKResult(requestCode, resultCode, result);
							}
							return;
						}
						
						// logintype chooses the plugin step: LoginType_Common and any unlisted
						// type go straight to realNameAuth, while LoginType_Quick_Visitor first
						// calls link.
						switch (logintype) {
						case "LoginType_Common":

							// A resultState of 0 re-runs this method on the data returned by
							// realNameAuth, so its indulge values are judged again. Any other
							// state keeps the original result and applies the indulge and
							// indulgeLevel rules to it.
							mPlatformUnion.realNameAuth((Activity) context, new IDHSDKCallback() {

								@Override
								public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
									if (resultState != 0) {
										// indulges 0 behaves like realNameAuthLevel 0: forward,
										// start the heartbeat if heartbeatValue is 1, and show a
										// toast only when indulgeLevel is 2 and sdkInfo is not
										// empty.
										if (indulges==0) {
											if (null != callback) {
												callback.onDHSDKResult(requestCode, resultCode, result);
											}
											if (heartbeatValue == 1) {
												Log.d("dh start heartbeat");
												DHHeartbeatManager.autoStart(context, result, callback);
											}
											if (indulgeLevel == 2 && !TextUtils.isEmpty(sdkInfo)) {
												DHUIHelper.ShowToast(context, sdkInfo);
											}
										} else if(indulges==1) {
											// With indulges 1, indulgeLevel 0 forwards with the
											// optional heartbeat, 1 also shows a toast, and 2
											// shows the toast and replaces the session instead of
											// forwarding.
											if (indulgeLevel == 0) {
												if (null != callback) {
													callback.onDHSDKResult(requestCode, resultCode, result);
												}
												if (heartbeatValue == 1) {
													Log.d("dh start heartbeat");
													DHHeartbeatManager.autoStart(context, result, callback);
												}
											} else if (indulgeLevel == 1) {
												if (null != callback) {
													callback.onDHSDKResult(requestCode, resultCode, result);
												}
												if (heartbeatValue == 1) {
													Log.d("dh start heartbeat");
													DHHeartbeatManager.autoStart(context, result, callback);
												}
												DHUIHelper.ShowToast(context, sdkInfo);
											} else if (indulgeLevel == 2) {
												DHUIHelper.ShowToast(context, sdkInfo);
												// The caller's callback is not called here. It fires
												// only after logout and a fresh login, when this
												// method runs again on the new login data.
												mPlatformUnion.logout((Activity) context, new IDHSDKCallback() {
													@Override
													public void onDHSDKResult(int unionRequestCode, int resultState,
															String data) {
														mPlatformUnion.login((Activity) context,
																new IDHSDKCallback() {
																	@Override
																	public void onDHSDKResult(int unionRequestCode,
																			int resultState, String data) {
																		// The login callback's own resultState is not
																		// checked. The new data goes back through the early
																		// checks, so an empty string is forwarded as is.
																		intercepor(context, plugin, apiType, callback,
																				requestCode, resultCode, data);
																	}
																});
													}
												});
											}
										}
									} else {
										intercepor(context, plugin, apiType, callback, requestCode, resultCode, data);
									}
								}
							});
							break;
						case "LoginType_Quick_Visitor":

							// The name cached under dh_channelName picks the link target:
							// singlesdk for that name, dianhun for any other value. Because equals
							// is called on the literal, a missing name also gives dianhun.
							String channelName = CacheManager.getString("dh_channelName");

							String linkChannel = "dianhun";

							if ("singlesdk".equals(channelName)) {
								linkChannel = "singlesdk";
							}

							// A non-zero link state applies the indulge rules to the original
							// result at once. A state of 0 goes on to realNameAuth, which is
							// handled as on the common path.
							mPlatformUnion.link((Activity) context, linkChannel, new IDHSDKCallback() {

								@Override
								public void onDHSDKResult(int unionRequestCode, int resultState, final String data) {
									Log.d(unionRequestCode + " " + data);
									if (resultState != 0) {
										if (indulges==0) {
											Log.d(String.valueOf(callback));
											if (null != callback) {
												callback.onDHSDKResult(requestCode, resultCode, result);
											}
											if (heartbeatValue == 1) {
												Log.d("dh start heartbeat");
												DHHeartbeatManager.autoStart(context, result, callback);
											}
											if (indulgeLevel == 2 && !TextUtils.isEmpty(sdkInfo)) {
												DHUIHelper.ShowToast(context, sdkInfo);
											}
										} else if(indulges==1) {
											if (indulgeLevel == 0) {
												if (null != callback) {
													callback.onDHSDKResult(requestCode, resultCode, result);
												}
												if (heartbeatValue == 1) {
													Log.d("dh start heartbeat");
													DHHeartbeatManager.autoStart(context, result, callback);
												}
											} else if (indulgeLevel == 1) {
												if (null != callback) {
													callback.onDHSDKResult(requestCode, resultCode, result);
												}
												if (heartbeatValue == 1) {
													Log.d("dh start heartbeat");
													DHHeartbeatManager.autoStart(context, result, callback);
												}
												DHUIHelper.ShowToast(context, sdkInfo + "");
											} else if (indulgeLevel == 2) {
												DHUIHelper.ShowToast(context, sdkInfo + "");
												mPlatformUnion.logout((Activity) context, new IDHSDKCallback() {
													@Override
													public void onDHSDKResult(int unionRequestCode, int resultState,
															String data) {
														mPlatformUnion.login((Activity) context,
																new IDHSDKCallback() {
																	@Override
																	public void onDHSDKResult(int unionRequestCode,
																			int resultState, String data) {
																		intercepor(context, plugin, apiType, callback,
																				requestCode, resultCode, data);
																	}
																});
													}
												});
											}
										}
									} else {
										// Once link reports 0, this realNameAuth step follows the
										// same rules as the LoginType_Common branch above.
										mPlatformUnion.realNameAuth((Activity) context, new IDHSDKCallback() {
											@Override
											public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
												if (resultState != 0) {
													if (indulges==0) {
														if (null != callback) {
															callback.onDHSDKResult(requestCode, resultCode, result);
														}
														if (heartbeatValue == 1) {
															Log.d("dh start heartbeat");
															DHHeartbeatManager.autoStart(context, result, callback);
														}
														if (indulgeLevel == 2 && !TextUtils.isEmpty(sdkInfo)) {
															DHUIHelper.ShowToast(context, sdkInfo);
														}
													} else if(indulges==1) {
														if (indulgeLevel == 0) {
															if (null != callback) {
																callback.onDHSDKResult(requestCode, resultCode, result);
															}
															if (heartbeatValue == 1) {
																Log.d("dh start heartbeat");
																DHHeartbeatManager.autoStart(context, result, callback);
															}
														} else if (indulgeLevel == 1) {
															if (null != callback) {
																callback.onDHSDKResult(requestCode, resultCode, result);
															}
															if (heartbeatValue == 1) {
																Log.d("dh start heartbeat");
																DHHeartbeatManager.autoStart(context, result, callback);
															}
															DHUIHelper.ShowToast(context, sdkInfo);
														} else if (indulgeLevel == 2) {
															DHUIHelper.ShowToast(context, sdkInfo);
															mPlatformUnion.logout((Activity) context,
																	new IDHSDKCallback() {
																		@Override
																		public void onDHSDKResult(int unionRequestCode,
																				int resultState, String data) {
																			mPlatformUnion.login((Activity) context,
																					new IDHSDKCallback() {
																						@Override
																						public void onDHSDKResult(
																								int unionRequestCode,
																								int resultState,
																								String data) {
																							intercepor(context, plugin,
																									apiType, callback,
																									requestCode,
																									resultCode, data);
																						}
																					});
																		}
																	});
														}
													}
												} else {
													intercepor(context, plugin, apiType, callback, requestCode,
															resultCode, data);
												}
											}
										});
									}
								}
							});
							break;
						default:
							// Login types other than the two named ones are handled exactly as
							// LoginType_Common.
							mPlatformUnion.realNameAuth((Activity) context, new IDHSDKCallback() {

								@Override
								public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
									if (resultState != 0) {
										if (indulges==0) {
											if (null != callback) {
												callback.onDHSDKResult(requestCode, resultCode, result);
											}
											if (heartbeatValue == 1) {
												Log.d("dh start heartbeat");
												DHHeartbeatManager.autoStart(context, result, callback);
											}
											if (indulgeLevel == 2 && !TextUtils.isEmpty(sdkInfo)) {
												DHUIHelper.ShowToast(context, sdkInfo);
											}
										} else if(indulges==1) {
											if (indulgeLevel == 0) {
												if (null != callback) {
													callback.onDHSDKResult(requestCode, resultCode, result);
												}
												if (heartbeatValue == 1) {
													Log.d("dh start heartbeat");
													DHHeartbeatManager.autoStart(context, result, callback);
												}
											} else if (indulgeLevel == 1) {
												if (null != callback) {
													callback.onDHSDKResult(requestCode, resultCode, result);
												}
												if (heartbeatValue == 1) {
													Log.d("dh start heartbeat");
													DHHeartbeatManager.autoStart(context, result, callback);
												}
												DHUIHelper.ShowToast(context, sdkInfo);
											} else if (indulgeLevel == 2) {
												DHUIHelper.ShowToast(context, sdkInfo);
												mPlatformUnion.logout((Activity) context, new IDHSDKCallback() {
													@Override
													public void onDHSDKResult(int unionRequestCode, int resultState,
															String data) {
														mPlatformUnion.login((Activity) context,
																new IDHSDKCallback() {
																	@Override
																	public void onDHSDKResult(int unionRequestCode,
																			int resultState, String data) {
																		intercepor(context, plugin, apiType, callback,
																				requestCode, resultCode, data);
																	}
																});
													}
												});
											}
										}
									} else {
										intercepor(context, plugin, apiType, callback, requestCode, resultCode, data);
									}
								}
							});
							break;
						}
					} else if (realNameAuthLevel == 2) {
						// At level 2 verification cannot be skipped. Without a plugin the login
						// fails with code 1 and sdkInfo as its text, and the original result is
						// not forwarded.
						if(mPlatformUnion == null) {
							if (null != callback) {
								callback.onDHSDKResult(requestCode, 1, sdkInfo+"");
							}
							return;
						}
						switch (logintype) {
						case "LoginType_Common":

							// No branch at this level forwards the original result. A non-zero
							// state logs out and in again, and 0 re-runs this method on the
							// returned data, so the caller hears only from a later pass.
							mPlatformUnion.realNameAuth((Activity) context, new IDHSDKCallback() {

								@Override
								public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
									if (resultState != 0) {
										mPlatformUnion.logout((Activity) context, new IDHSDKCallback() {
											@Override
											public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
												mPlatformUnion.login((Activity) context, new IDHSDKCallback() {
													@Override
													public void onDHSDKResult(int unionRequestCode, int resultState,
															String data) {
														intercepor(context, plugin, apiType, callback, requestCode,
																resultCode, data);
													}
												});
											}
										});
									} else {
										intercepor(context, plugin, apiType, callback, requestCode, resultCode, data);
									}
								}
							});
							break;
						case "LoginType_Quick_Visitor":
							String channelName = CacheManager.getString("dh_channelName");

							String linkChannel = "dianhun";
							if ("singlesdk".equals(channelName)) {
								linkChannel = "singlesdk";
							}
							mPlatformUnion.link((Activity) context, linkChannel, new IDHSDKCallback() {

								@Override
								public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
								
									// If link does not report 0, the login fails with code 1 and
									// sdkInfo instead of falling back to the original result.
									if (resultState != 0) {
										if (null != callback) {
											callback.onDHSDKResult(requestCode, 1, sdkInfo + "");
										}
									}else {
										// After link reports 0, the account still has to pass
										// realNameAuth, with the same log-out-and-in handling as
										// the common path.
										mPlatformUnion.realNameAuth((Activity) context,new IDHSDKCallback() {
											
											@Override
											public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
												if (resultState != 0) {
													mPlatformUnion.logout((Activity) context, new IDHSDKCallback() {
														@Override
														public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
															mPlatformUnion.login((Activity) context, new IDHSDKCallback() {
																@Override
																public void onDHSDKResult(int unionRequestCode, int resultState,
																		String data) {
																	intercepor(context, plugin, apiType, callback, requestCode,
																			resultCode, data);
																}
															});
														}
													});
												}else {
													intercepor(context, plugin, apiType, callback, requestCode,
															resultCode, data);
												}
											}
										});
									} 
								}
							});
							break;
						default:
							// Unlisted login types follow the LoginType_Common handling for level
							// 2.
							mPlatformUnion.realNameAuth((Activity) context, new IDHSDKCallback() {

								@Override
								public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
									if (resultState != 0) {
										mPlatformUnion.logout((Activity) context, new IDHSDKCallback() {
											@Override
											public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
												mPlatformUnion.login((Activity) context, new IDHSDKCallback() {
													@Override
													public void onDHSDKResult(int unionRequestCode, int resultState,
															String data) {
														intercepor(context, plugin, apiType, callback, requestCode,
																resultCode, data);
													}
												});
											}
										});
									} else {
										intercepor(context, plugin, apiType, callback, requestCode, resultCode, data);
									}
								}
							});
							break;
						}
						// The plugin callbacks started above finish the work, so nothing more
						// happens on this call.
						return;
					}
				} else {
					// When isRealNameAuth is not 0, no plugin verification runs and only indulges
					// and indulgeLevel decide. Example: indulges 1, indulgeLevel 1 and
					// heartbeatValue 1 give the original result, then a started heartbeat, then a
					// toast of sdkInfo.
					if (indulges==0) {
						if (null != callback) {
							callback.onDHSDKResult(requestCode, resultCode, result);
						}
						if (heartbeatValue == 1) {
							Log.d("dh start heartbeat");
							DHHeartbeatManager.autoStart(context, result, callback);
						}
						if (indulgeLevel == 2 && !TextUtils.isEmpty(sdkInfo)) {
							DHUIHelper.ShowToast(context, sdkInfo);
						}
						return;
					} else if(indulges==1) {
						if (indulgeLevel == 0) {
							// Here the heartbeat is started before the callback fires; the
							// neighbouring branches forward first.
							if (heartbeatValue == 1) {
								Log.d("dh start heartbeat");
								DHHeartbeatManager.autoStart(context, result, callback);
							}
							if (null != callback) {
								callback.onDHSDKResult(requestCode, resultCode, result);
							}
						} else if (indulgeLevel == 1) {
							if (null != callback) {
								callback.onDHSDKResult(requestCode, resultCode, result);
							}
							if (heartbeatValue == 1) {
								Log.d("dh start heartbeat");
								DHHeartbeatManager.autoStart(context, result, callback);
							}
							DHUIHelper.ShowToast(context, sdkInfo + "");
						} else if (indulgeLevel == 2) {
							DHUIHelper.ShowToast(context, sdkInfo + "");
							// Without a plugin the user cannot be logged out and in again, so the
							// login fails with sdkInfo, as at realNameAuthLevel 2.
							if (mPlatformUnion == null) {
								if (null != callback) {
									callback.onDHSDKResult(requestCode, 1, sdkInfo + "");
								}
								return;
							}
							// The original result is dropped. The caller learns the outcome only
							// when the fresh login data comes back through this method.
							mPlatformUnion.logout((Activity) context, new IDHSDKCallback() {
								@Override
								public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
									mPlatformUnion.login((Activity) context, new IDHSDKCallback() {
										@Override
										public void onDHSDKResult(int unionRequestCode, int resultState, String data) {
											intercepor(context, plugin, apiType, callback, requestCode, resultCode,
													data);
										}
									});
								}
							});
							return;
						}
					}
				}
				// Branches that started plugin calls end here and leave the callback to those
				// calls.
				return;
			} catch (JSONException e) {
				if (null != callback) {
					callback.onDHSDKResult(requestCode, 1, "fail " + e.toString());
				}
				return;
			}
		// Both the try and the catch of the login case return, so control never falls through into
		// this case.
		case "logout":
			String channelId = CacheManager.getString("dh_channelId");
			// The heartbeat is stopped only when the cached dh_channelId is 1058, but the logout
			// result is forwarded either way.
			if ("1058".equals(channelId)) {
				DHHeartbeatManager.stopHeartbeat();
			}
			if (null != callback) {
				callback.onDHSDKResult(requestCode, resultCode, result);
			}
			return;
		}
		// Any apiType other than login and logout reaches here and is forwarded unchanged.
		if (null != callback) {
			callback.onDHSDKResult(requestCode, resultCode, result);
		}

	}

}
