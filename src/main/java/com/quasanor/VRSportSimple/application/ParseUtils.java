/*
 * Turns each integer urlFlag into the three pieces of one HTTP call for a sports app's server: the
 * endpoint URL, a set of named request parameters, and the Gson type used to read the JSON reply.
 * The caller passes request values as a positional List<Object>, and the matching case maps each
 * index to a parameter name in an ordered map. The reply is read as an ApiResponse<T> chosen per
 * flag, with a fallback to ApiResponse<String> when that parse throws. The three switches share no
 * state and line up only because the same flag numbers appear in each, so a new endpoint needs a
 * case in all three, plus a log label if wanted.
 */
package com.quasanor.VRSportSimple.application;

import android.util.Log;

import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.AppVersionInfo;
import com.quasanor.VRSportSimple.httpbean.ArticleComment;
import com.quasanor.VRSportSimple.httpbean.BestRunningInfo;
import com.quasanor.VRSportSimple.httpbean.FeedbackInfo;
import com.quasanor.VRSportSimple.httpbean.FindRankingInfo;
import com.quasanor.VRSportSimple.httpbean.MilitaryExploits;
import com.quasanor.VRSportSimple.httpbean.MilitaryExploitsNew;
import com.quasanor.VRSportSimple.httpbean.RankingInfo;
import com.quasanor.VRSportSimple.httpbean.Sensor288data;
import com.quasanor.VRSportSimple.httpbean.SensorDetailedData;
import com.quasanor.VRSportSimple.httpbean.SignInfo;
import com.quasanor.VRSportSimple.httpbean.SignlistInfo;
import com.quasanor.VRSportSimple.httpbean.SimpleRankingInfo;
import com.quasanor.VRSportSimple.httpbean.SportRecord;
import com.quasanor.VRSportSimple.httpbean.SportRecordItem;
import com.quasanor.VRSportSimple.httpbean.SportRecordSingle;
import com.quasanor.VRSportSimple.httpbean.TotalStep;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.httpbean.VideoInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.ClickLikeInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.CommentInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.DynamicInfo;
import com.quasanor.VRSportSimple.httpbean.find.AskInfo;
import com.quasanor.VRSportSimple.httpbean.find.AskInfoRankingInfo;
import com.quasanor.VRSportSimple.httpbean.find.FatepkInfo;
import com.quasanor.VRSportSimple.httpbean.find.GrowthRecordInfo;
import com.quasanor.VRSportSimple.httpbean.find.MedalInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupApply;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupMember;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacard;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacardAndParty;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacardComment;
import com.quasanor.VRSportSimple.httpbean.message.NoReadDynamicMsgInfo;
import com.quasanor.VRSportSimple.httpbean.message.NoReadFeedbackMsgInfo;
import com.quasanor.VRSportSimple.httpbean.message.NoReadMsgCountInfo;
import com.quasanor.VRSportSimple.httpbean.message.NoReadPushMsgInfo;
import com.google.gson.reflect.TypeToken;
import com.solrolin.framework.BaseParser;
import com.solrolin.framework.ServiceResponse;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 自定义接口的地址和请求参数转换
 */
public class ParseUtils extends BaseParser{

	/**
	 * Tag under which both the URL lookup and the response parser write to the Android log, so
	 * filtering the log on it shows each request's flag, its URL and the raw JSON that came back.
	 */
	private final String logTag = "ParseUtils";

	// 根据不同的urlFlag区分，按服务器定义的ApiResponse<T>解析结果。其中T是期望结果类型
	@Override
	public ServiceResponse parseResponse(int urlFlag, String resultString) {

		// The whole raw body is logged at debug level before any parsing. A reply that later fails
		// to parse, or that belongs to an unknown flag and returns null, is still visible here,
		// labelled by its text description or by its number when it has none.
		Log.d(logTag, "urlFlag="+getFlagDescription(urlFlag)+" JSON="+resultString);

		// Set by exactly one branch of the switch below; the default branch returns before it is
		// read, so it is definitely assigned by the time parseJson uses it.
		Type typeOfT;
		// The try covers the parse as well as the type choice, so any exception thrown while
		// parsing with the specific type is sent to the String fallback in the catch block.
		try {
			// Each case builds a TypeToken as an anonymous subclass, which keeps the full generic
			// type, such as ApiResponse<List<SportRecord>>, at runtime despite erasure; a plain
			// class literal would lose the type argument. Flags whose replies have the same shape
			// are stacked as fall-through labels.
			switch (urlFlag) {
				case 1:
				case 2:
				case 3:
					// Register, login and third-party register all expect a user record in the
					// reply; flags 21 to 24 further down reuse this shape.
					typeOfT = new TypeToken<ApiResponse<UserInfo>>(){}.getType();
					break;
				case 4:
				case 5:
				case 6:
				case 8:
				case 9:
					// Flags whose reply payload is a plain string. The same type recurs in several
					// groups below and is also the one the catch block retries with.
					typeOfT = new TypeToken<ApiResponse<String>>(){}.getType();
					break;
				case 7:
					typeOfT = new TypeToken<ApiResponse<AppVersionInfo>>(){}.getType();
					break;
				case 10:
					typeOfT = new TypeToken<ApiResponse<FeedbackInfo>>(){}.getType();
					break;
				case 21:
				case 22:
				case 23:
					typeOfT = new TypeToken<ApiResponse<UserInfo>>(){}.getType();
					break;
				case 24:
					typeOfT = new TypeToken<ApiResponse<UserInfo>>(){}.getType();
					break;
				case 25:
					// List-returning flags must name the List<...> form here. Declaring a single
					// object where the JSON holds an array, or the reverse, makes Gson throw, and
					// the call drops into the String fallback.
					typeOfT = new TypeToken<ApiResponse<List<SportRecord>>>(){}.getType();
					break;
				case 26:
				case 27:
					typeOfT = new TypeToken<ApiResponse<SportRecord>>(){}.getType();
					break;
				case 28:
					typeOfT = new TypeToken<ApiResponse<List<MilitaryExploits>>>(){}.getType();
					break;
				case 29:
					typeOfT = new TypeToken<ApiResponse<List<MilitaryExploitsNew>>>(){}.getType();
					break;
				case 31:
					// The two ranking flags use different element types, so a ranking screen that
					// switches between flags 31 and 32 receives differently shaped lists.
					typeOfT = new TypeToken<ApiResponse<List<SimpleRankingInfo>>>(){}.getType();
					break;
				case 32:
					typeOfT = new TypeToken<ApiResponse<List<FindRankingInfo>>>(){}.getType();
					break;
				case 86:
					typeOfT = new TypeToken<ApiResponse<ArticleComment>>(){}.getType();
					break;
				case 88:
					typeOfT = new TypeToken<ApiResponse<List<ArticleComment>>>(){}.getType();
					break;
				case 89:
				case 91:
				case 112:
				case 114:
				case 116:
				case 119:
					typeOfT = new TypeToken<ApiResponse<String>>(){}.getType();
					break;
				case 111:
					typeOfT = new TypeToken<ApiResponse<List<NoReadDynamicMsgInfo>>>(){}.getType();
					break;
				case 113:
					typeOfT = new TypeToken<ApiResponse<List<NoReadFeedbackMsgInfo>>>(){}.getType();
					break;
				case 115:
					typeOfT = new TypeToken<ApiResponse<List<NoReadPushMsgInfo>>>(){}.getType();
					break;
				case 117:
					typeOfT = new TypeToken<ApiResponse<NoReadMsgCountInfo>>(){}.getType();
					break;
				case 121:
				case 125:
				case 131:
					typeOfT = new TypeToken<ApiResponse<String>>(){}.getType();
					break;
				case 122:
					typeOfT = new TypeToken<ApiResponse<SignInfo>>(){}.getType();
					break;
				case 123:
					typeOfT = new TypeToken<ApiResponse<List<SignlistInfo>>>(){}.getType();
					break;
				case 124:
					typeOfT = new TypeToken<ApiResponse<List<AskInfo>>>(){}.getType();
					break;
				case 126:
					typeOfT = new TypeToken<ApiResponse<List<AskInfoRankingInfo>>>(){}.getType();
					break;
				case 127:
					typeOfT = new TypeToken<ApiResponse<List<UserInfo>>>(){}.getType();
					break;
				case 128:
					typeOfT = new TypeToken<ApiResponse<FatepkInfo>>(){}.getType();
					break;
				case 129:
					typeOfT = new TypeToken<ApiResponse<List<FatepkInfo>>>(){}.getType();
					break;
				case 130:
					typeOfT = new TypeToken<ApiResponse<List<MedalInfo>>>(){}.getType();
					break;
				case 132:
					typeOfT = new TypeToken<ApiResponse<List<GrowthRecordInfo>>>(){}.getType();
					break;
				case 151:
					typeOfT = new TypeToken<ApiResponse<List<VideoInfo>>>(){}.getType();
					break;
				case 152:
					// Flag 152 expects a bare list of strings, and its buildParams case sends no
					// parameters at all.
					typeOfT = new TypeToken<ApiResponse<List<String>>>(){}.getType();
					break;
				case 153:
					typeOfT = new TypeToken<ApiResponse<String>>(){}.getType();
					break;
				case 300:
					typeOfT = new TypeToken<ApiResponse<List<RankingInfo>>>(){}.getType();
					break;
				case 301:
					typeOfT = new TypeToken<ApiResponse<TotalStep>>(){}.getType();
					break;
				case 302:
					typeOfT = new TypeToken<ApiResponse<List<SportRecordItem>>>(){}.getType();
					break;
				case 303:
				case 304:
				case 305:
				case 306:
				case 309:
					typeOfT = new TypeToken<ApiResponse<String>>(){}.getType();
					break;
				case 307:
					typeOfT = new TypeToken<ApiResponse<Sensor288data>>(){}.getType();
					break;
				case 308:
					typeOfT = new TypeToken<ApiResponse<List<SensorDetailedData>>>(){}.getType();
					break;
				case 310:
					typeOfT = new TypeToken<ApiResponse<List<SportRecordSingle>>>(){}.getType();
					break;
				case 311:
					typeOfT = new TypeToken<ApiResponse<BestRunningInfo>>(){}.getType();
					break;
				case 350:
				case 357:
					// Creating (350) and modifying (357) a group both reply with the group record.
					typeOfT = new TypeToken<ApiResponse<GroupInfo>>(){}.getType();
					break;
				case 351:
				case 352:
				case 356:
				case 358:
				case 359:
				case 362:
				case 366:
				case 367:
				case 368:
					typeOfT = new TypeToken<ApiResponse<String>>(){}.getType();
					break;
				case 353:
				case 363:
					// Flags 353 and 363 share the list-of-groups reply even though their
					// buildParams cases read their positional values in different orders.
					typeOfT = new TypeToken<ApiResponse<List<GroupInfo>>>(){}.getType();
					break;
				case 354:
					typeOfT = new TypeToken<ApiResponse<List<GroupMember>>>(){}.getType();
					break;
				case 355:
					typeOfT = new TypeToken<ApiResponse<List<GroupApply>>>(){}.getType();
					break;
				case 360:
					typeOfT = new TypeToken<ApiResponse<List<GroupPlacard>>>(){}.getType();
					break;
				case 361:
					typeOfT = new TypeToken<ApiResponse<List<GroupPlacardComment>>>(){}.getType();
					break;
				case 369:
				case 372:
					typeOfT = new TypeToken<ApiResponse<List<GroupParty>>>(){}.getType();
					break;
				case 370:
					typeOfT = new TypeToken<ApiResponse<List<UserInfo>>>(){}.getType();
					break;
				case 371:
					// The group ranking reuses the RankingInfo element type of flag 300, so both
					// lists can be handled by the same code on the receiving side.
					typeOfT = new TypeToken<ApiResponse<List<RankingInfo>>>(){}.getType();
					break;
				case 373:
					typeOfT = new TypeToken<ApiResponse<GroupPlacardAndParty>>(){}.getType();
					break;
				case 400:
				case 401:
				case 402:
				case 406:
				case 409:
					typeOfT = new TypeToken<ApiResponse<String>>(){}.getType();
					break;
				case 403:
				case 412:
					// The general feed (403) and the user's own feed (412) return the same
					// DynamicInfo list shape.
					typeOfT = new TypeToken<ApiResponse<List<DynamicInfo>>>(){}.getType();
					break;
				case 404:
					typeOfT = new TypeToken<ApiResponse<DynamicInfo>>(){}.getType();
					break;
				case 405:
					typeOfT = new TypeToken<ApiResponse<ClickLikeInfo>>(){}.getType();
					break;
				case 407:
					typeOfT = new TypeToken<ApiResponse<List<ClickLikeInfo>>>(){}.getType();
					break;
				case 408:
					typeOfT = new TypeToken<ApiResponse<CommentInfo>>(){}.getType();
					break;
				case 410:
				case 411:
					typeOfT = new TypeToken<ApiResponse<List<CommentInfo>>>(){}.getType();
					break;
				default:
					// An unknown flag returns null without calling parseJson, so its body appears
					// only in the debug log above; any caller must cope with a null response.
					return null;
			}
			// The cast requires parseJson's result to be a ServiceResponse at runtime; a
			// ClassCastException here is an Exception and is also caught below.
			return (ServiceResponse) parseJson(resultString, typeOfT);
		} catch (Exception e) {
			// Builds a new token instead of reusing typeOfT, because typeOfT may still hold the
			// type that just failed. Retrying as ApiResponse<String> lets a reply whose payload
			// does not fit the expected type still produce a response object.
			typeOfT = new TypeToken<ApiResponse<String>>() {}.getType();
			// This second call sits outside any try, so an exception it throws leaves
			// parseResponse.
			return (ServiceResponse) parseJson(resultString, typeOfT);
		}
	}

	// 每个urlFlag对应接口中的请求地址
	@Override
	public String getUrl(int urlFlag) {

		// Assigned in every branch, including the default, so the log line and the caller always
		// get a non-null string.
		String url;
		// Each flag number here must match the same number in parseResponse and buildParams; the
		// three switches are linked only by these numbers.
		switch (urlFlag) {
			case 1:
				// Each endpoint is an action URL whose query string repeats the action name and
				// carries the app and vcode parameters. The values from buildParams are returned
				// separately and are not part of this string.
				url = "https://www.sportapp.example/vrbicycle/app!register.action?app=api&action=register&vcode=VCODE_PLACEHOLDER";
				break;
			case 2:
				url = "https://www.sportapp.example/vrbicycle/app!login.action?app=api&action=login&vcode=VCODE_PLACEHOLDER";
				break;
			case 3:
				url = "https://www.sportapp.example/vrbicycle/app!thirdRegister.action?app=api&action=thirdRegister&vcode=VCODE_PLACEHOLDER";
				break;
			case 4:
				url = "https://www.sportapp.example/vrbicycle/app!smsVerification.action?app=api&action=smsVerification&vcode=VCODE_PLACEHOLDER";
				break;
			case 5:
				url = "https://www.sportapp.example/vrbicycle/app!mailboxVerification.action?app=api&action=mailboxVerification&vcode=VCODE_PLACEHOLDER";
				break;
			case 6:
				url = "https://www.sportapp.example/vrbicycle/app!uploadImg.action?app=api&action=uploadImg&vcode=VCODE_PLACEHOLDER";
				break;
			case 7:
				// Flag 7 is the only endpoint under the appPhaseII path, and its query uses
				// appPhaseII=appPhaseII where the others use app=api.
				url = "https://www.sportapp.example/vrbicycle/appPhaseII!getVersionNumber.action?appPhaseII=appPhaseII&action=getVersionNumber&vcode=VCODE_PLACEHOLDER";
				break;
			case 8:
				url = "https://www.sportapp.example/vrbicycle/app!blueRecord.action?app=api&action=blueRecord&vcode=VCODE_PLACEHOLDER";
				break;
			case 9:
				url = "https://www.sportapp.example/vrbicycle/app!checkBlue.action?app=api&action=checkBlue&vcode=VCODE_PLACEHOLDER";
				break;
			case 10:
				url = "https://www.sportapp.example/vrbicycle/app!feedback.action?app=api&action=feedback&vcode=VCODE_PLACEHOLDER";
				break;
			case 21:
				url = "https://www.sportapp.example/vrbicycle/app!modify.action?app=api&action=modify&vcode=VCODE_PLACEHOLDER";
				break;
			case 22:
				url = "https://www.sportapp.example/vrbicycle/app!userMsg.action?app=api&action=userMsg&vcode=VCODE_PLACEHOLDER";
				break;
			case 23:
				url = "https://www.sportapp.example/vrbicycle/center!personalInformation.action?app=api&action=personalInformation&vcode=VCODE_PLACEHOLDER";
				break;
			case 24:
				// Flag 24 shares its request layout and reply type with flag 23 but calls an
				// action under the dynamic path instead of center.
				url = "https://www.sportapp.example/vrbicycle/dynamic!personalInfo.action?app=api&action=personalInfo&vcode=VCODE_PLACEHOLDER";
				break;
			case 25:
				url = "https://www.sportapp.example/vrbicycle/app!getDayOfRecord.action?app=api&action=getDayOfRecord&vcode=VCODE_PLACEHOLDER";
				break;
			case 26:
				url = "https://www.sportapp.example/vrbicycle/app!saveOfflineRecord.action?app=api&action=saveOfflineRecord&vcode=VCODE_PLACEHOLDER";
				break;
			case 27:
				url = "https://www.sportapp.example/vrbicycle/app!saveOnceRecord.action?app=api&action=saveOnceRecord&vcode=VCODE_PLACEHOLDER";
				break;
			case 28:
				url = "https://www.sportapp.example/vrbicycle/center!myRecord.action?app=api&action=myRecord&vcode=VCODE_PLACEHOLDER";
				break;
			case 29:
				url = "https://www.sportapp.example/vrbicycle/center!myRecordInfo.action?app=api&action=myRecordInfo&vcode=VCODE_PLACEHOLDER";
				break;
			case 31:
				url = "https://www.sportapp.example/vrbicycle/center!userDisRanking.action?app=api&action=userDisRanking&vcode=VCODE_PLACEHOLDER";
				break;
			case 32:
				url = "https://www.sportapp.example/vrbicycle/app!getAthleticRecord.action?app=api&action=getAthleticRecord&vcode=VCODE_PLACEHOLDER";
				break;
			case 86:
				url = "https://www.sportapp.example/vrbicycle/app!addThemeComment.action?app=api&action=addThemeComment&vcode=VCODE_PLACEHOLDER";
				break;
			case 88:
				url = "https://www.sportapp.example/vrbicycle/app!getThemeComments.action?app=api&action=getThemeComments&vcode=VCODE_PLACEHOLDER";
				break;
			case 89:
				url = "https://www.sportapp.example/vrbicycle/app!clickLike.action?app=api&action=clickLike&vcode=VCODE_PLACEHOLDER";
				break;
			case 91:
				url = "https://www.sportapp.example/vrbicycle/app!ThemeContext.action?app=api";
				break;
			case 111:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicForwardNewsList.action?app=api&action=dynamicForwardNewsList&vcode=VCODE_PLACEHOLDER";
				break;
			case 112:
				url = "https://www.sportapp.example/vrbicycle/dynamic!modifydynamicForwardNews.action?app=api&action=modifydynamicForwardNews&vcode=VCODE_PLACEHOLDER";
				break;
			case 113:
				url = "https://www.sportapp.example/vrbicycle/center!getUnreadReplyMsgs.action?app=api&action=getUnreadReplyMsgs&vcode=VCODE_PLACEHOLDER";
				break;
			case 114:
				url = "https://www.sportapp.example/vrbicycle/center!modifyReplyMsgStatu.action?app=api&action=modifyReplyMsgStatu&vcode=VCODE_PLACEHOLDER";
				break;
			case 115:
				url = "https://www.sportapp.example/vrbicycle/cmsAction!getCMSPushMsgList.action?app=api&action=getCMSPushMsgList&vcode=VCODE_PLACEHOLDER";
				break;
			case 116:
				url = "https://www.sportapp.example/vrbicycle/cmsAction!pushMsgReview.action?app=api&action=pushMsgReview&vcode=VCODE_PLACEHOLDER";
				break;
			case 117:
				url = "https://www.sportapp.example/vrbicycle/center!getAllUnreadMsg.action?app=api&action=getAllUnreadMsg&vcode=VCODE_PLACEHOLDER";
				break;
			case 119:
				url = "https://www.sportapp.example/vrbicycle/center!modifyMsgStatu.action?app=api&action=modifyMsgStatu&vcode=VCODE_PLACEHOLDER";
				break;
			case 121:
				url = "https://www.sportapp.example/vrbicycle/check!checkIn.action?app=api&action=checkIn&vcode=VCODE_PLACEHOLDER";
				break;
			case 122:
				url = "https://www.sportapp.example/vrbicycle/check!getCheckedList.action?app=api&action=getCheckedList&vcode=VCODE_PLACEHOLDER";
				break;
			case 123:
				url = "https://www.sportapp.example/vrbicycle/check!getCheckedRankList.action?app=api&action=getCheckedRankList&vcode=VCODE_PLACEHOLDER";
				break;
			case 124:
				url = "https://www.sportapp.example/vrbicycle/ask!getAskList.action?app=api&action=getAskList&vcode=VCODE_PLACEHOLDER";
				break;
			case 125:
				url = "https://www.sportapp.example/vrbicycle/ask!submitAsk.action?app=api&action=submitAsk&vcode=VCODE_PLACEHOLDER";
				break;
			case 126:
				url = "https://www.sportapp.example/vrbicycle/ask!getAskRankList.action?app=api&action=getAskRankList&vcode=VCODE_PLACEHOLDER";
				break;
			case 127:
				url = "https://www.sportapp.example/vrbicycle/pk!getPkUserList.action?app=api&action=getPkUserList&vcode=VCODE_PLACEHOLDER";
				break;
			case 128:
				url = "https://www.sportapp.example/vrbicycle/pk!fateBattle.action?app=api&action=fateBattle&vcode=VCODE_PLACEHOLDER";
				break;
			case 129:
				url = "https://www.sportapp.example/vrbicycle/pk!getBattleList.action?app=api&action=getBattleList&vcode=VCODE_PLACEHOLDER";
				break;
			case 130:
				url = "https://www.sportapp.example/vrbicycle/medal!getMedalList.action?app=api&action=getMedalList&vcode=VCODE_PLACEHOLDER";
				break;
			case 131:
				url = "https://www.sportapp.example/vrbicycle/medal!receiveMedal.action?app=api&action=receiveMedal&vcode=VCODE_PLACEHOLDER";
				break;
			case 132:
				url = "https://www.sportapp.example/vrbicycle/incomeRecord!getIncomeRecord.action?app=api&action=getIncomeRecord&vcode=VCODE_PLACEHOLDER";
				break;
			case 151:
				url = "https://www.sportapp.example/vrbicycle/center!getTutorialVideoList.action?app=api&action=getTutorialVideoList&vcode=VCODE_PLACEHOLDER";
				break;
			case 152:
				url = "https://www.sportapp.example/vrbicycle/center!getTutorialVideoLabelType.action?app=api&action=getTutorialVideoLabelType&vcode=VCODE_PLACEHOLDER";
				break;
			case 153:
				url = "https://www.sportapp.example/vrbicycle/center!addTimesWatched.action?app=api&action=addTimesWatched&vcode=VCODE_PLACEHOLDER";
				break;
			case 300:
				// Flags 300 to 311 all call the runSensor action group. Flag 371 further down also
				// uses it, although its number sits among the group flags.
				url = "https://www.sportapp.example/vrbicycle/runSensor!getLeaderboard.action?app=api&action=getLeaderboard&vcode=VCODE_PLACEHOLDER";
				break;
			case 301:
				url = "https://www.sportapp.example/vrbicycle/runSensor!getTotalData.action?app=api&action=getTotalData&vcode=VCODE_PLACEHOLDER";
				break;
			case 302:
				url = "https://www.sportapp.example/vrbicycle/runSensor!getDetailData.action?app=api&action=getDetailData&vcode=VCODE_PLACEHOLDER";
				break;
			case 303:
				url = "https://www.sportapp.example/vrbicycle/runSensor!saveTotalData.action?app=api&action=saveTotalData&vcode=VCODE_PLACEHOLDER";
				break;
			case 304:
				url = "https://www.sportapp.example/vrbicycle/runSensor!saveChartData.action?app=api&action=saveChartData&vcode=VCODE_PLACEHOLDER";
				break;
			case 305:
				url = "https://www.sportapp.example/vrbicycle/runSensor!saveDetailedData.action?app=api&action=saveDetailedData&vcode=VCODE_PLACEHOLDER";
				break;
			case 306:
				url = "https://www.sportapp.example/vrbicycle/runSensor!saveAllData.action?app=api&action=saveAllData&vcode=VCODE_PLACEHOLDER";
				break;
			case 307:
				url = "https://www.sportapp.example/vrbicycle/runSensor!getChartByDate.action?app=api&action=getChartByDate&vcode=VCODE_PLACEHOLDER";
				break;
			case 308:
				url = "https://www.sportapp.example/vrbicycle/runSensor!getDetailedData.action?app=api&action=getDetailedData&vcode=VCODE_PLACEHOLDER";
				break;
			case 309:
				url = "https://www.sportapp.example/vrbicycle/runSensor!saveRunSensorRecord.action?app=api&action=saveRunSensorRecord&vcode=VCODE_PLACEHOLDER";
				break;
			case 310:
				url = "https://www.sportapp.example/vrbicycle/runSensor!getRunSensorRecord.action?app=api&action=getRunSensorRecord&vcode=VCODE_PLACEHOLDER";
				break;
			case 311:
				url = "https://www.sportapp.example/vrbicycle/runSensor!getMaxData.action?app=api&action=getMaxData&vcode=VCODE_PLACEHOLDER";
				break;
			case 350:
				// Group flags 350 to 363 write action first and app last in the query, while 366
				// onward use the order seen in the rest of the file; the same three parameters are
				// present either way.
				url = "https://www.sportapp.example/vrbicycle/group!createGroup.action?action=createGroup&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 351:
				url = "https://www.sportapp.example/vrbicycle/group!joinGroup.action?action=joinGroup&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 352:
				url = "https://www.sportapp.example/vrbicycle/group!operaGroupUser.action?action=operaGroupUser&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 353:
				url = "https://www.sportapp.example/vrbicycle/group!getGroupList.action?action=getGroupList&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 354:
				url = "https://www.sportapp.example/vrbicycle/group!getUserRoleList.action?action=getUserRoleList&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 355:
				url = "https://www.sportapp.example/vrbicycle/group!getUserReviewList.action?action=getUserReviewList&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 356:
				url = "https://www.sportapp.example/vrbicycle/group!operaGroupReview.action?action=operaGroupReview&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 357:
				url = "https://www.sportapp.example/vrbicycle/group!operaGroup.action?action=operaGroup&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 358:
				url = "https://www.sportapp.example/vrbicycle/group!uploadImgGroup.action?action=uploadImgGroup&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 359:
				url = "https://www.sportapp.example/vrbicycle/group!addOrDelPlacard.action?action=addOrDelPlacard&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 360:
				url = "https://www.sportapp.example/vrbicycle/group!placardList.action?action=placardList&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 361:
				url = "https://www.sportapp.example/vrbicycle/group!getPlacardComments.action?action=getPlacardComments&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 362:
				url = "https://www.sportapp.example/vrbicycle/group!addOrDelComment.action?action=addOrDelComment&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 363:
				url = "https://www.sportapp.example/vrbicycle/group!getMyGroups.action?action=getMyGroups&vcode=VCODE_PLACEHOLDER&app=api";
				break;
			case 366:
				url = "https://www.sportapp.example/vrbicycle/group!submitLicense.action?app=api&action=submitLicense&vcode=VCODE_PLACEHOLDER";
				break;
			case 367:
				url = "https://www.sportapp.example/vrbicycle/group!operateGroupActivity.action?app=api&action=operateGroupActivity&vcode=VCODE_PLACEHOLDER";
				break;
			case 368:
				url = "https://www.sportapp.example/vrbicycle/group!joinGroupActivity.action?app=api&action=joinGroupActivity&vcode=VCODE_PLACEHOLDER";
				break;
			case 369:
				url = "https://www.sportapp.example/vrbicycle/group!getGroupActivityList.action?app=api&action=getGroupActivityList&vcode=VCODE_PLACEHOLDER";
				break;
			case 370:
				url = "https://www.sportapp.example/vrbicycle/group!getGroupActivityUserList.action?app=api&action=getGroupActivityUserList&vcode=VCODE_PLACEHOLDER";
				break;
			case 371:
				url = "https://www.sportapp.example/vrbicycle/runSensor!groupTypeRank.action?app=api&action=groupTypeRank&vcode=VCODE_PLACEHOLDER";
				break;
			case 372:
				url = "https://www.sportapp.example/vrbicycle/group!getUserGroupActivityList.action?app=api&action=getUserGroupActivityList&vcode=VCODE_PLACEHOLDER";
				break;
			case 373:
				url = "https://www.sportapp.example/vrbicycle/group!getGroupMsg.action?app=api&action=getGroupMsg&vcode=VCODE_PLACEHOLDER";
				break;
			case 400:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicUploadImg.action?app=api&action=dynamicUploadImg&vcode=VCODE_PLACEHOLDER";
				break;
			case 401:
				url = "https://www.sportapp.example/vrbicycle/dynamic!releaseDynamicInfo.action?app=api&action=releaseDynamicInfo&vcode=VCODE_PLACEHOLDER";
				break;
			case 402:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicInfoDelete.action?app=api&action=dynamicInfoDelete&vcode=VCODE_PLACEHOLDER";
				break;
			case 403:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicInfoList.action?app=api&action=dynamicInfoList&vcode=VCODE_PLACEHOLDER";
				break;
			case 404:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicInfoForId.action?app=api&action=dynamicInfoForId&vcode=VCODE_PLACEHOLDER";
				break;
			case 405:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicUpvote.action?app=api&action=dynamicUpvote&vcode=VCODE_PLACEHOLDER";
				break;
			case 406:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicUpvoteCancel.action?app=api&action=dynamicUpvoteCancel&vcode=VCODE_PLACEHOLDER";
				break;
			case 407:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicUpvoteList.action?app=api&action=dynamicUpvoteList&vcode=VCODE_PLACEHOLDER";
				break;
			case 408:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicReview.action?app=api&action=dynamicReview&vcode=VCODE_PLACEHOLDER";
				break;
			case 409:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicReviewCancel.action?app=api&action=dynamicReviewCancel&vcode=VCODE_PLACEHOLDER";
				break;
			case 410:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicReviewList.action?app=api&action=dynamicReviewList&vcode=VCODE_PLACEHOLDER";
				break;
			case 411:
				url = "https://www.sportapp.example/vrbicycle/dynamic!dynamicReviewLowList.action?app=api&action=dynamicReviewLowList&vcode=VCODE_PLACEHOLDER";
				break;
			case 412:
				url = "https://www.sportapp.example/vrbicycle/dynamic!myDynamicInfo.action?app=api&action=myDynamicInfo&vcode=VCODE_PLACEHOLDER";
				break;
			default:
				// An unknown flag yields an empty string instead of an exception; the log line
				// below still records which flag was asked for.
				url = "";
				break;
		}

		// One info-level line per lookup, labelled the same way as the debug line in
		// parseResponse, so a request URL can be paired with the JSON logged for the same flag.
		Log.i(logTag, "urlFlag=" + getFlagDescription(urlFlag) + " url=" + url);

		return url;
	}

	// 每个urlFlag对应接口中指定url的请求参数
	// 请求参数必须按照key-value的形式放入HashMap.
	// 注意value的值，必须调用父类中由Object转换成String的方法。
	@Override
	public LinkedHashMap buildParams(int urlFlag, List<Object> list) {

		// A raw LinkedHashMap, so keys iterate in the order they are put, which is the order
		// written in each case. A flag with no case, and flag 152, return it empty.
		LinkedHashMap pairs = new LinkedHashMap();

		// The list is positional: the index alone decides which key a value is sent under, and
		// each case's put order is the only record of that layout. A list shorter than the highest
		// index a case reads throws IndexOutOfBoundsException, and a null list throws
		// NullPointerException for any case that reads it. Extra trailing elements are ignored,
		// except in flag 10. There is no default branch.
		switch (urlFlag) {
			case 1:
				// Registration takes nine values: phone 0, password 1, mailbox 2, longitude 3,
				// latitude 4, then app version, version number, phone brand and phone model at 5
				// to 8.
				pairs.put("userPhone", toParamString(list.get(0)));
				pairs.put("userPassword", toParamString(list.get(1)));
				pairs.put("userMailbox", toParamString(list.get(2)));
				pairs.put("userLongitude", toParamString(list.get(3)));
				pairs.put("userLatitude", toParamString(list.get(4)));
				pairs.put("userAppVersion", toParamString(list.get(5)));
				pairs.put("userAppVersionNumber", toParamString(list.get(6)));
				pairs.put("userPhoneBrands", toParamString(list.get(7)));
				pairs.put("userPhoneModel", toParamString(list.get(8)));
				break;
			case 2:
				// Login sends the same nine keys as registration but reads them from other
				// positions: longitude and latitude move to 2 and 3 and the mailbox to 4. A list
				// built for flag 1 would send the mailbox as longitude here.
				pairs.put("userPhone", toParamString(list.get(0)));
				pairs.put("userPassword", toParamString(list.get(1)));
				pairs.put("userLongitude", toParamString(list.get(2)));
				pairs.put("userLatitude", toParamString(list.get(3)));
				pairs.put("userMailbox", toParamString(list.get(4)));
				pairs.put("userAppVersion", toParamString(list.get(5)));
				pairs.put("userAppVersionNumber", toParamString(list.get(6)));
				pairs.put("userPhoneBrands", toParamString(list.get(7)));
				pairs.put("userPhoneModel", toParamString(list.get(8)));
				break;
			case 3:
				// Third-party registration needs thirteen values, 0 to 12. The weixin and qq keys
				// are both always put, so whichever one is unused still goes out with the
				// converted value of its list element.
				pairs.put("weixin", toParamString(list.get(0)));
				pairs.put("qq", toParamString(list.get(1)));
				pairs.put("mode", toParamString(list.get(2)));
				pairs.put("nickName", toParamString(list.get(3)));
				pairs.put("userLogo", toParamString(list.get(4)));
				pairs.put("sex", toParamString(list.get(5)));
				pairs.put("third", toParamString(list.get(6)));
				pairs.put("userLongitude", toParamString(list.get(7)));
				pairs.put("userLatitude", toParamString(list.get(8)));
				pairs.put("userAppVersion", toParamString(list.get(9)));
				pairs.put("userAppVersionNumber", toParamString(list.get(10)));
				pairs.put("userPhoneBrands", toParamString(list.get(11)));
				pairs.put("userPhoneModel", toParamString(list.get(12)));
				break;
			case 4:
				pairs.put("userPhone", toParamString(list.get(0)));
				break;
			case 5:
				pairs.put("userMailbox", toParamString(list.get(0)));
				break;
			case 6:
				// The whole encoded image travels as one parameter value under base64Img; flags
				// 358 and 400 use the same key.
				pairs.put("base64Img", toParamString(list.get(0)));
				break;
			case 7:
				// Version check: id comes first, device and app details fill 1 to 6, and the user
				// id comes last at index 7, unlike most flags where userId leads.
				pairs.put("id", toParamString(list.get(0)));
				pairs.put("userLongitude", toParamString(list.get(1)));
				pairs.put("userLatitude", toParamString(list.get(2)));
				pairs.put("userAppVersion", toParamString(list.get(3)));
				pairs.put("userAppVersionNumber", toParamString(list.get(4)));
				pairs.put("userPhoneBrands", toParamString(list.get(5)));
				pairs.put("userPhoneModel", toParamString(list.get(6)));
				pairs.put("userId", toParamString(list.get(7)));
				break;
			case 8:
				// Flags 8 and 9 both start with the device name at 0 and the MAC at 1; flag 8 adds
				// userId, recordType, param and the coordinates at 2 to 6, latitude before
				// longitude.
				pairs.put("blueName", toParamString(list.get(0)));
				pairs.put("blueMac", toParamString(list.get(1)));
				pairs.put("userId", toParamString(list.get(2)));
				pairs.put("recordType", toParamString(list.get(3)));
				pairs.put("param", toParamString(list.get(4)));
				pairs.put("latitude", toParamString(list.get(5)));
				pairs.put("longitude", toParamString(list.get(6)));
				break;
			case 9:
				pairs.put("blueName", toParamString(list.get(0)));
				pairs.put("blueMac", toParamString(list.get(1)));
				break;
			case 10:
				// The five fixed feedback fields fill indexes 0 to 4, so a feedback list needs at
				// least five elements before the picture switch is reached.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("content", toParamString(list.get(1)));
				pairs.put("name", toParamString(list.get(2)));
				pairs.put("phone", toParamString(list.get(3)));
				pairs.put("model", toParamString(list.get(4)));
				// Optional pictures are chosen by list size, with intended fall-through. A size-10
				// list enters at case 10, puts picFive from index 9, and falls through to picOne
				// from index 5. A size-7 list enters at case 7 and puts picTwo from index 6 and
				// picOne from index 5. Sizes of 11 or more match no case and add no pictures.
				switch (list.size()) {
					// Because entry is from the largest size downward, picture keys go into the
					// map in reverse: picFive first and picOne last when all five are present.
					case 10:
						pairs.put("picFive", toParamString(list.get(9)));
					case 9:
						pairs.put("picFour", toParamString(list.get(8)));
					case 8:
						pairs.put("picThree", toParamString(list.get(7)));
					case 7:
						pairs.put("picTwo", toParamString(list.get(6)));
					case 6:
						pairs.put("picOne", toParamString(list.get(5)));
					// Exactly five elements means no pictures. The break here leaves only the
					// inner switch, and the outer break below then ends flag 10.
					case 5:
						break;
				}
				break;
			case 21:
				// Profile update reads thirteen values: nickname 0, phone 1, password 2, logo 3
				// and userId 4. Weight, height, sex, age, signature and birthday follow at 5 to
				// 10, then mode at 11 and mailbox at 12.
				pairs.put("userNickName", toParamString(list.get(0)));
				pairs.put("userPhone", toParamString(list.get(1)));
				pairs.put("userPassword", toParamString(list.get(2)));
				pairs.put("userLogo", toParamString(list.get(3)));
				pairs.put("userId", toParamString(list.get(4)));
				pairs.put("userWeight", toParamString(list.get(5)));
				pairs.put("userHeight", toParamString(list.get(6)));
				pairs.put("userSex", toParamString(list.get(7)));
				pairs.put("userAge", toParamString(list.get(8)));
				pairs.put("userSignature", toParamString(list.get(9)));
				pairs.put("userBirthDay", toParamString(list.get(10)));
				pairs.put("mode", toParamString(list.get(11)));
				pairs.put("userMailbox", toParamString(list.get(12)));
				break;
			case 22:
				pairs.put("userId", toParamString(list.get(0)));
				break;
			case 23:
			case 24:
				// Flags 23 and 24 share one layout: userId 0, latitude 1, longitude 2. Latitude
				// comes first here, while flags 403, 404 and 410 read longitude first.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("latitude", toParamString(list.get(1)));
				pairs.put("longitude", toParamString(list.get(2)));
				break;
			case 25:
			case 28:
				// Flags 25 and 28 send userId, pageNum and pageSize from indexes 0, 1 and 2, the
				// paging order most list flags in this method use.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("pageNum", toParamString(list.get(1)));
				pairs.put("pageSize", toParamString(list.get(2)));
				break;
			case 26:
			case 27:
				// Both record-saving flags take fourteen values in this exact order, time at 0
				// through sportType at 13. A list of thirteen elements throws on the last get,
				// after the first thirteen keys are already in the map.
				pairs.put("time", toParamString(list.get(0)));
				pairs.put("aveSpeed", toParamString(list.get(1)));
				pairs.put("consumptionCalories", toParamString(list.get(2)));
				pairs.put("cyclingDistance", toParamString(list.get(3)));
				pairs.put("maximumSpeed", toParamString(list.get(4)));
				pairs.put("userId", toParamString(list.get(5)));
				pairs.put("type", toParamString(list.get(6)));
				pairs.put("vrId", toParamString(list.get(7)));
				pairs.put("endDate", toParamString(list.get(8)));
				pairs.put("blueName", toParamString(list.get(9)));
				pairs.put("blueMac", toParamString(list.get(10)));
				pairs.put("client", toParamString(list.get(11)));
				pairs.put("longitudeLatitude", toParamString(list.get(12)));
				pairs.put("sportType", toParamString(list.get(13)));
				break;
			case 29:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("date", toParamString(list.get(1)));
				pairs.put("type", toParamString(list.get(2)));
				break;
			case 31:
				pairs.put("userId", toParamString(list.get(0)));
				// Here index 1 is pageSize and index 2 is pageNum, the reverse of flags 25, 115,
				// 302 and others. A list laid out for those flags would swap page number and page
				// size.
				pairs.put("pageSize", toParamString(list.get(1)));
				pairs.put("pageNum", toParamString(list.get(2)));
				pairs.put("userLongitude", toParamString(list.get(3)));
				pairs.put("userLatitude", toParamString(list.get(4)));
				pairs.put("mode", toParamString(list.get(5)));
				break;
			case 32:
				pairs.put("userId", toParamString(list.get(0)));
				// Flags 32, 300 and 371 begin with the same five values: userId, nowDate, type,
				// pageNum and pageSize. Flag 32 adds dateType at 5, and 371 adds groupType,
				// rankType and groupId at 5 to 7.
				pairs.put("nowDate", toParamString(list.get(1)));
				pairs.put("type", toParamString(list.get(2)));
				pairs.put("pageNum", toParamString(list.get(3)));
				pairs.put("pageSize", toParamString(list.get(4)));
				pairs.put("dateType", toParamString(list.get(5)));
				break;
			case 86:
				pairs.put("themeId", toParamString(list.get(0)));
				pairs.put("userId", toParamString(list.get(1)));
				pairs.put("content", toParamString(list.get(2)));
				break;
			case 88:
			case 91:
				// Flags 88 and 91 each read only the theme id, from index 0.
				pairs.put("themeId", toParamString(list.get(0)));
				break;
			case 89:
				// Flag 89 puts themeId last at index 2, while flag 86 above reads it first at
				// index 0.
				pairs.put("messageId", toParamString(list.get(0)));
				pairs.put("userId", toParamString(list.get(1)));
				pairs.put("themeId", toParamString(list.get(2)));
				break;
			case 111:
				pairs.put("userId", toParamString(list.get(0)));
				break;
			case 112:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("reviewId", toParamString(list.get(1)));
				break;
			case 113:
				pairs.put("userId", toParamString(list.get(0)));
				break;
			case 114:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("replyId", toParamString(list.get(1)));
				break;
			case 115:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("pageNum", toParamString(list.get(1)));
				pairs.put("pageSize", toParamString(list.get(2)));
				break;
			case 116:
				// Flag 116 sends its identifier under the key id, while flag 119 below uses
				// commentId; both read it from index 0.
				pairs.put("id", toParamString(list.get(0)));
				break;
			case 117:
				pairs.put("userId", toParamString(list.get(0)));
				break;
			case 119:
				pairs.put("commentId", toParamString(list.get(0)));
				break;
			case 121:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("msg", toParamString(list.get(1)));
				break;
			case 122:
				pairs.put("userId", toParamString(list.get(0)));
				// Flag 122 reads the year and month as separate values at indexes 1 and 2, after
				// the user id.
				pairs.put("year", toParamString(list.get(1)));
				pairs.put("mon", toParamString(list.get(2)));
				break;
			case 123:
			case 126:
			case 129:
			case 132:
				// Four flags share the userId, pageNum, pageSize layout; flags 124, 127 and 130
				// below read only the user id.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("pageNum", toParamString(list.get(1)));
				pairs.put("pageSize", toParamString(list.get(2)));
				break;
			case 124:
			case 127:
			case 130:
				pairs.put("userId", toParamString(list.get(0)));
				break;
			case 125:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("rightAsk", toParamString(list.get(1)));
				pairs.put("wrongAsk", toParamString(list.get(2)));
				break;
			case 128:
				// A challenge names both sides, userA from index 0 and userB from index 1; no
				// userId key is sent.
				pairs.put("userA", toParamString(list.get(0)));
				pairs.put("userB", toParamString(list.get(1)));
				break;
			case 131:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("medalId", toParamString(list.get(1)));
				break;
			case 151:
				// Flag 151 filters by label and type at 0 and 1, with the page number and page
				// size at 2 and 3.
				pairs.put("label", toParamString(list.get(0)));
				pairs.put("type", toParamString(list.get(1)));
				pairs.put("pageNum", toParamString(list.get(2)));
				pairs.put("pageSize", toParamString(list.get(3)));
				break;
			case 152:
				// The tag-list request sends no parameters, so the list is never read and may be
				// empty.
				break;
			case 153:
				pairs.put("id", toParamString(list.get(0)));
				break;
			case 300:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("nowDate", toParamString(list.get(1)));
				pairs.put("type", toParamString(list.get(2)));
				pairs.put("pageNum", toParamString(list.get(3)));
				pairs.put("pageSize", toParamString(list.get(4)));
				break;
			case 301:
			case 311:
				// Both flags read only index 0; any further elements are ignored.
				pairs.put("userId", toParamString(list.get(0)));
				break;
			case 302:
			case 310:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("pageNum", toParamString(list.get(1)));
				pairs.put("pageSize", toParamString(list.get(2)));
				break;
			case 303:
				// Daily totals take twelve values. Flag 306 below repeats these twelve keys at the
				// same indexes 0 to 11 and adds byteCode at 12 and detailedData at 13, so a list
				// built for 306 also works for 303, which ignores the last two.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("runDate", toParamString(list.get(1)));
				pairs.put("runKm", toParamString(list.get(2)));
				pairs.put("runStepCount", toParamString(list.get(3)));
				pairs.put("runCal", toParamString(list.get(4)));
				pairs.put("runTime", toParamString(list.get(5)));
				pairs.put("runStepwidth", toParamString(list.get(6)));
				pairs.put("runStepfreq", toParamString(list.get(7)));
				pairs.put("runSpeed", toParamString(list.get(8)));
				pairs.put("client", toParamString(list.get(9)));
				pairs.put("deviceMac", toParamString(list.get(10)));
				pairs.put("deviceName", toParamString(list.get(11)));
				break;
			case 304:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("runDate", toParamString(list.get(1)));
				// Chart data goes as byteCode at index 2, between runDate and the client and
				// device fields. Flag 305 uses the same six-slot layout with detailedData at index
				// 2.
				pairs.put("byteCode", toParamString(list.get(2)));
				pairs.put("client", toParamString(list.get(3)));
				pairs.put("deviceMac", toParamString(list.get(4)));
				pairs.put("deviceName", toParamString(list.get(5)));
				break;
			case 305:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("runDate", toParamString(list.get(1)));
				pairs.put("detailedData", toParamString(list.get(2)));
				pairs.put("client", toParamString(list.get(3)));
				pairs.put("deviceMac", toParamString(list.get(4)));
				pairs.put("deviceName", toParamString(list.get(5)));
				break;
			case 306:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("runDate", toParamString(list.get(1)));
				pairs.put("runKm", toParamString(list.get(2)));
				pairs.put("runStepCount", toParamString(list.get(3)));
				pairs.put("runCal", toParamString(list.get(4)));
				pairs.put("runTime", toParamString(list.get(5)));
				pairs.put("runStepwidth", toParamString(list.get(6)));
				pairs.put("runStepfreq", toParamString(list.get(7)));
				pairs.put("runSpeed", toParamString(list.get(8)));
				pairs.put("client", toParamString(list.get(9)));
				pairs.put("deviceMac", toParamString(list.get(10)));
				pairs.put("deviceName", toParamString(list.get(11)));
				pairs.put("byteCode", toParamString(list.get(12)));
				pairs.put("detailedData", toParamString(list.get(13)));
				break;
			case 307:
			case 308:
				// Flags 307 and 308 both look up one day by userId at 0 and runDate at 1; only
				// their reply types differ.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("runDate", toParamString(list.get(1)));
				break;
			case 309:
				// A single run takes nineteen values, 0 to 18. The distance and pace figures fill
				// 1 to 7, location fields 8 to 11, start and end dates 12 and 13, and client and
				// device details close at 16 to 18.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("runKm", toParamString(list.get(1)));
				pairs.put("runStepCount", toParamString(list.get(2)));
				pairs.put("runCal", toParamString(list.get(3)));
				pairs.put("runTime", toParamString(list.get(4)));
				pairs.put("runStepwidth", toParamString(list.get(5)));
				pairs.put("runStepfreq", toParamString(list.get(6)));
				pairs.put("runSpeed", toParamString(list.get(7)));
				pairs.put("longitudeLatitude", toParamString(list.get(8)));
				pairs.put("province", toParamString(list.get(9)));
				pairs.put("city", toParamString(list.get(10)));
				pairs.put("distric", toParamString(list.get(11)));
				pairs.put("startDate", toParamString(list.get(12)));
				pairs.put("endDate", toParamString(list.get(13)));
				pairs.put("recordType", toParamString(list.get(14)));
				pairs.put("runLongitudeLatitude", toParamString(list.get(15)));
				pairs.put("client", toParamString(list.get(16)));
				pairs.put("deviceMac", toParamString(list.get(17)));
				pairs.put("deviceName", toParamString(list.get(18)));
				break;
			case 350:
				// Group creation reads eleven values, with the creator's id under groupCreater at
				// index 7. Flag 357 instead puts groupId and operaterId first and adds groupImages
				// and mode.
				pairs.put("groupName", toParamString(list.get(0)));
				pairs.put("groupLogo", toParamString(list.get(1)));
				pairs.put("groupType", toParamString(list.get(2)));
				pairs.put("groupStatus", toParamString(list.get(3)));
				pairs.put("groupLongitude", toParamString(list.get(4)));
				pairs.put("groupLatitude", toParamString(list.get(5)));
				pairs.put("groupLocation", toParamString(list.get(6)));
				pairs.put("groupCreater", toParamString(list.get(7)));
				pairs.put("groupSummary", toParamString(list.get(8)));
				pairs.put("groupKey", toParamString(list.get(9)));
				pairs.put("groupMeas", toParamString(list.get(10)));
				break;
			case 351:
				// Joining a group sends the join key from index 2 after userId and groupId.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("groupId", toParamString(list.get(1)));
				pairs.put("key", toParamString(list.get(2)));
				break;
			case 352:
				// Flags 352 and 356 both start with operaterId 0, groupId 1 and userId 2; 352 then
				// reads role and mode, while 356 reads reviewId and review.
				pairs.put("operaterId", toParamString(list.get(0)));
				pairs.put("groupId", toParamString(list.get(1)));
				pairs.put("userId", toParamString(list.get(2)));
				pairs.put("role", toParamString(list.get(3)));
				pairs.put("mode", toParamString(list.get(4)));
				break;
			case 353:
				// Flag 353 reads nine values with paging last at 7 and 8. Flag 363 below has no
				// groupId or mode and puts paging at 3 and 4, ahead of the name and type.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("groupId", toParamString(list.get(1)));
				pairs.put("longitude", toParamString(list.get(2)));
				pairs.put("latitude", toParamString(list.get(3)));
				pairs.put("groupName", toParamString(list.get(4)));
				pairs.put("groupType", toParamString(list.get(5)));
				pairs.put("mode", toParamString(list.get(6)));
				pairs.put("pageNum", toParamString(list.get(7)));
				pairs.put("pageSize", toParamString(list.get(8)));
				break;
			case 354:
				pairs.put("groupId", toParamString(list.get(0)));
				pairs.put("userName", toParamString(list.get(1)));
				pairs.put("groupRole", toParamString(list.get(2)));
				pairs.put("pageNum", toParamString(list.get(3)));
				pairs.put("pageSize", toParamString(list.get(4)));
				pairs.put("mode", toParamString(list.get(5)));
				break;
			case 355:
			case 360:
				// Flags 355 and 360 share the groupId, pageNum, pageSize layout.
				pairs.put("groupId", toParamString(list.get(0)));
				pairs.put("pageNum", toParamString(list.get(1)));
				pairs.put("pageSize", toParamString(list.get(2)));
				break;
			case 356:
				pairs.put("operaterId", toParamString(list.get(0)));
				pairs.put("groupId", toParamString(list.get(1)));
				pairs.put("userId", toParamString(list.get(2)));
				pairs.put("reviewId", toParamString(list.get(3)));
				pairs.put("review", toParamString(list.get(4)));
				break;
			case 357:
				pairs.put("groupId", toParamString(list.get(0)));
				pairs.put("operaterId", toParamString(list.get(1)));
				pairs.put("groupName", toParamString(list.get(2)));
				pairs.put("groupLogo", toParamString(list.get(3)));
				pairs.put("groupType", toParamString(list.get(4)));
				pairs.put("groupStatus", toParamString(list.get(5)));
				pairs.put("groupLongitude", toParamString(list.get(6)));
				pairs.put("groupLatitude", toParamString(list.get(7)));
				pairs.put("groupLocation", toParamString(list.get(8)));
				pairs.put("groupSummary", toParamString(list.get(9)));
				pairs.put("groupKey", toParamString(list.get(10)));
				pairs.put("groupImages", toParamString(list.get(11)));
				pairs.put("mode", toParamString(list.get(12)));
				pairs.put("groupMeas", toParamString(list.get(13)));
				break;
			case 358:
				pairs.put("base64Img", toParamString(list.get(0)));
				pairs.put("groupId", toParamString(list.get(1)));
				break;
			case 359:
				// Flag 359 reads mode first and the record id last at index 4, so the same list
				// shape serves both adding and deleting a group notice.
				pairs.put("mode", toParamString(list.get(0)));
				pairs.put("userId", toParamString(list.get(1)));
				pairs.put("groupId", toParamString(list.get(2)));
				pairs.put("placardContent", toParamString(list.get(3)));
				pairs.put("id", toParamString(list.get(4)));
				break;
			case 362:
				// This case sits before 361 in the source; a switch matches by value, so the order
				// of cases does not matter.
				pairs.put("id", toParamString(list.get(0)));
				pairs.put("mode", toParamString(list.get(1)));
				pairs.put("userId", toParamString(list.get(2)));
				pairs.put("comment", toParamString(list.get(3)));
				pairs.put("placardId", toParamString(list.get(4)));
				pairs.put("groupId", toParamString(list.get(5)));
				break;
			case 361:
				// The comment list for a group notice needs only its id, from index 0.
				pairs.put("id", toParamString(list.get(0)));
				break;
			case 363:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("longitude", toParamString(list.get(1)));
				pairs.put("latitude", toParamString(list.get(2)));
				pairs.put("pageNum", toParamString(list.get(3)));
				pairs.put("pageSize", toParamString(list.get(4)));
				pairs.put("groupName", toParamString(list.get(5)));
				pairs.put("groupType", toParamString(list.get(6)));
				break;
			case 366:
				pairs.put("groupId", toParamString(list.get(0)));
				pairs.put("userId", toParamString(list.get(1)));
				pairs.put("licenseImage", toParamString(list.get(2)));
				pairs.put("companyName", toParamString(list.get(3)));
				pairs.put("contactsName", toParamString(list.get(4)));
				pairs.put("contactsPhone", toParamString(list.get(5)));
				pairs.put("contactsQQ", toParamString(list.get(6)));
				break;
			case 367:
				// Activity editing reads fifteen values, 0 to 14, with activityAuthor at 13 and
				// mode last at 14.
				pairs.put("activityId", toParamString(list.get(0)));
				pairs.put("groupId", toParamString(list.get(1)));
				pairs.put("userId", toParamString(list.get(2)));
				pairs.put("activityLogo", toParamString(list.get(3)));
				pairs.put("activityName", toParamString(list.get(4)));
				pairs.put("activityLabel", toParamString(list.get(5)));
				pairs.put("activityStartDate", toParamString(list.get(6)));
				pairs.put("activityEndDate", toParamString(list.get(7)));
				pairs.put("activityLongitude", toParamString(list.get(8)));
				pairs.put("activityLatitude", toParamString(list.get(9)));
				pairs.put("activityLocation", toParamString(list.get(10)));
				pairs.put("activitySummary", toParamString(list.get(11)));
				pairs.put("activityImage", toParamString(list.get(12)));
				pairs.put("activityAuthor", toParamString(list.get(13)));
				pairs.put("mode", toParamString(list.get(14)));
				break;
			case 368:
				pairs.put("activityId", toParamString(list.get(0)));
				pairs.put("groupId", toParamString(list.get(1)));
				pairs.put("userId", toParamString(list.get(2)));
				pairs.put("mode", toParamString(list.get(3)));
				break;
			case 369:
				pairs.put("groupId", toParamString(list.get(0)));
				pairs.put("userId", toParamString(list.get(1)));
				pairs.put("pageNum", toParamString(list.get(2)));
				pairs.put("pageSize", toParamString(list.get(3)));
				break;
			case 370:
				pairs.put("activityId", toParamString(list.get(0)));
				pairs.put("pageNum", toParamString(list.get(1)));
				pairs.put("pageSize", toParamString(list.get(2)));
				break;
			case 371:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("nowDate", toParamString(list.get(1)));
				pairs.put("type", toParamString(list.get(2)));
				pairs.put("pageNum", toParamString(list.get(3)));
				pairs.put("pageSize", toParamString(list.get(4)));
				pairs.put("groupType", toParamString(list.get(5)));
				pairs.put("rankType", toParamString(list.get(6)));
				pairs.put("groupId", toParamString(list.get(7)));
				break;
			case 372:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("groupId", toParamString(list.get(1)));
				pairs.put("pageNum", toParamString(list.get(2)));
				pairs.put("pageSize", toParamString(list.get(3)));
				break;
			case 373:
				pairs.put("groupId", toParamString(list.get(0)));
				break;
			case 400:
				pairs.put("base64Img", toParamString(list.get(0)));
				// Flag 400 sends the image with its length and width from indexes 1 and 2.
				pairs.put("length", toParamString(list.get(1)));
				pairs.put("width", toParamString(list.get(2)));
				break;
			case 401:
				// Publishing reads nine values. groupId and clubId are both always put, at 5 and
				// 6, followed by the app version and version number.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("content", toParamString(list.get(1)));
				pairs.put("dynamicLal", toParamString(list.get(2)));
				pairs.put("dynamicVideo", toParamString(list.get(3)));
				pairs.put("dynamicImg", toParamString(list.get(4)));
				pairs.put("groupId", toParamString(list.get(5)));
				pairs.put("clubId", toParamString(list.get(6)));
				pairs.put("appVersion", toParamString(list.get(7)));
				pairs.put("appVersionNumber", toParamString(list.get(8)));
				break;
			case 402:
			case 405:
			case 406:
				// Deleting, liking and unliking a post share one layout: userId 0, dynamicId 1.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("dynamicId", toParamString(list.get(1)));
				break;
			case 403:
				// The feed reads seven values: userId, longitude, latitude, pageNum, pageSize,
				// then groupId and clubId as optional filters.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("longitude", toParamString(list.get(1)));
				pairs.put("latitude", toParamString(list.get(2)));
				pairs.put("pageNum", toParamString(list.get(3)));
				pairs.put("pageSize", toParamString(list.get(4)));
				pairs.put("groupId", toParamString(list.get(5)));
				pairs.put("clubId", toParamString(list.get(6)));
				break;
			case 404:
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("longitude", toParamString(list.get(1)));
				pairs.put("latitude", toParamString(list.get(2)));
				pairs.put("dynamicId", toParamString(list.get(3)));
				break;
			case 407:
				pairs.put("dynamicId", toParamString(list.get(0)));
				pairs.put("pageNum", toParamString(list.get(1)));
				pairs.put("pageSize", toParamString(list.get(2)));
				break;
			case 410:
				pairs.put("dynamicId", toParamString(list.get(0)));
				pairs.put("longitude", toParamString(list.get(1)));
				pairs.put("latitude", toParamString(list.get(2)));
				pairs.put("pageNum", toParamString(list.get(3)));
				pairs.put("pageSize", toParamString(list.get(4)));
				break;
			case 412:
				// Flag 412 reads latitude at 3 before longitude at 4, unlike flags 403, 404, 408,
				// 410 and 411, which read longitude first.
				pairs.put("userId", toParamString(list.get(0)));
				pairs.put("pageNum", toParamString(list.get(1)));
				pairs.put("pageSize", toParamString(list.get(2)));
				pairs.put("latitude", toParamString(list.get(3)));
				pairs.put("longitude", toParamString(list.get(4)));
				break;
			case 408:
				// Commenting reads eight values: two review-id fields at 3 and 4, coordinates at 5
				// and 6, and mode last at 7.
				pairs.put("dynamicId", toParamString(list.get(0)));
				pairs.put("content", toParamString(list.get(1)));
				pairs.put("userId", toParamString(list.get(2)));
				pairs.put("reviewIdLevelOne", toParamString(list.get(3)));
				pairs.put("reviewIdLevelTwoOrThree", toParamString(list.get(4)));
				pairs.put("longitude", toParamString(list.get(5)));
				pairs.put("latitude", toParamString(list.get(6)));
				pairs.put("mode", toParamString(list.get(7)));
				break;
			case 409:
				// Deleting a comment reads dynamicId 0, userId 1, reviewId 2.
				pairs.put("dynamicId", toParamString(list.get(0)));
				pairs.put("userId", toParamString(list.get(1)));
				pairs.put("reviewId", toParamString(list.get(2)));
				break;
			case 411:
				// Second-level comments read reviewId at 1 after the dynamicId, then paging at 2
				// and 3 and coordinates at 4 and 5.
				pairs.put("dynamicId", toParamString(list.get(0)));
				pairs.put("reviewId", toParamString(list.get(1)));
				pairs.put("pageNum", toParamString(list.get(2)));
				pairs.put("pageSize", toParamString(list.get(3)));
				pairs.put("longitude", toParamString(list.get(4)));
				pairs.put("latitude", toParamString(list.get(5)));
				break;
		}

		// A new map is built on every call, so a caller may change the returned map without
		// affecting later requests.
		return pairs;
	}

	/**
	 * A lookup used only for log lines in getUrl and parseResponse, with no effect on requests.
	 * Its cases are not in numeric order, which a switch allows because it matches by value.
	 */
	private String getFlagDescription(int urlFlag){
		switch (urlFlag) {
			case 1:
				return "用户注册";
			case 2:
				return "用户登录";
			case 3:
				return "第三方注册";
			case 10:
				return "意见反馈";
			case 4:
				return "获取短信验证码";
			case 5:
				return "获取邮箱验证码";
			case 6:
				return "上传图片";
			case 7:
				return "获取最低、强制更新版本信息";
			case 8:
				return "保存蓝牙设备连接记录";
			case 9:
				return "检测蓝牙设备合法性";
			case 21:
				return "修改用户信息";
			case 22:
				return "获取用户信息";
			case 23:
				return "获取其他用户个人信息 - 旧";
			case 24:
				return "获取其他用户个人信息";
			case 25:
				return "获取运动记录";
			case 26:
				return "保存运动记录";
			case 27:
				return "保存VR游戏运动记录";
			case 28:
				return "获取我的战绩数据（第一版）";
			case 29:
				return "获取我的战绩数据（第二版）";
			case 31:
				return "距离排行榜（总、附近）";
			case 32:
				return "排行榜（距离卡路里时间的日周总）";
			case 88:
				return "获取文章评论列表";
			case 86:
				return "对文章进行评论";
			case 89:
				return "对动态或文章进行点赞";
			case 91:
				return "增加文章阅读量";
			case 111:
				return "获取未读的动态评论消息列表";
			case 112:
				return "设置未读的动态评论消息状态为已读";
			case 119:
				return "设置未读的动态评论消息状态为已读-旧";
			case 113:
				return "获取未读的意见回复消息列表";
			case 114:
				return "设置未读的意见回复消息状态为已读";
			case 115:
				return "获取未读的厂商推送消息列表";
			case 116:
				return "设置未读的厂商推送消息状态为已读";
			case 117:
				return "获取所有未读消息的数量";
			case 121:
				return "签到";
			case 122:
				return "签到信息列表";
			case 123:
				return "获取签到排行";
			case 124:
				return "获取健康问答题目";
			case 125:
				return "提交健康问答答题情况";
			case 126:
				return "获取健康问答排行";
			case 127:
				return "随机获取10个pk的人";
			case 128:
				return "发起pk";
			case 129:
				return "获取pk记录";
			case 130:
				return "获取勋章列表";
			case 131:
				return "领取勋章";
			case 132:
				return "获取成长值记录";
			case 151:
				return "获取教学视频";
			case 152:
				return "获取教学视频的标签列表";
			case 153:
				return "增加观看次数";
			case 300:
				return "获取步数排行列表";
			case 301:
				return "获取天运动记录的总值";
			case 302:
				return "获取天运动记录列表";
			case 303:
				return "保存天运动记录-总值";
			case 304:
				return "保存天运动记录-288个点";
			case 305:
				return "保存天运动记录-详情列表";
			case 306:
				return "保存天运动记录-三合一";
			case 307:
				return "获取天运动记录-288个点";
			case 308:
				return "获取天运动记录-详情列表";
			case 309:
				return "保存单次运动记录";
			case 310:
				return "获取次的跑步记录列表";
			case 311:
				return "获取单次运动记录中的最大值";
			case 350:
				return "创建团";
			case 351:
				return "申请加入团";
			case 352:
				return "团成员管理";
			case 353:
				return "获取团列表或查找团";
			case 354:
				return "获取团成员列表";
			case 355:
				return "获取团申请列表";
			case 356:
				return "处理团申请";
			case 357:
				return "修改团信息";
			case 358:
				return "上传图片-团";
			case 359:
				return "团公告增加和删除";
			case 360:
				return "获取团公告列表";
			case 361:
				return "获取团公告评论列表";
			case 362:
				return "发布或删除团公告评论";
			case 363:
				return "获取已加入的团列表";
			case 366:
				return "提交团申请";
			case 367:
				return "团活动增删改";
			case 368:
				return "团活动参加或退出";
			case 369:
				return "获取团活动列表";
			case 370:
				return "获取团活动参与人员列表";
			case 371:
				return "获取团排行列表";
			case 372:
				return "获取参加及参加过的团活动列表";
			case 373:
				return "获取一条团公告及一个团活动";
			case 400:
				return "上传图片-新动态";
			case 401:
				return "发布动态-新";
			case 402:
				return "删除动态";
			case 403:
				return "获取动态列表";
			case 404:
				return "根据动态ID获取动态信息";
			case 405:
				return "对动态进行点赞";
			case 406:
				return "取消对动态进行点赞";
			case 407:
				return "获取动态点赞用户列表";
			case 408:
				return "对动态进行评论-新";
			case 409:
				return "删除动态评论";
			case 410:
				return "获取动态1级评论列表";
			case 411:
				return "获取动态2级评论列表";
			case 412:
				return "获取我的动态列表";
			default:
				// A flag with no label falls back to its decimal number through string
				// concatenation; for example 999 gives "999", so the log line still identifies the
				// request.
				return "" + urlFlag;
		}
	}
}
