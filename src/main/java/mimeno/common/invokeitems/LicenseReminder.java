/*
 * Fetches license reminder data for a corporation and sorts its subscriptions into expired and
 * non-expired lists. deserializeResult reads reminder texts, then converts the server's UtcNow and
 * each subscription's EndTime to local time so they compare in one time zone. Non-expired items
 * are ordered by Sort and expired ones by Sort2. SubscriptionsItem is Parcelable, so the sorted
 * items can be passed between Android components.
 */
package mimeno.common.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseReminder extends HttpInvokeItem {

	public Result getOutput() {
		return (Result) this.getResultObject();
	}

	public LicenseReminder(Guid corporationId) {
		String pattern = "/Corporations/{0}/LicenseReminder";

		this.setRelativeUrl(UrlUtility.format(pattern, corporationId));

	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		Result result = new Result();
		result.code = json.optInt("Code");
		// Each Text entry is appended in server order; a missing or empty array leaves textList
		// empty.
		JSONArray texts = json.optJSONArray("Text");
		if (texts != null && texts.length() > 0) {
			for (int i = 0; i < texts.length(); i++) {
				String text = texts.optString(i);
				result.textList.add(text);
			}
		}
		String utcNowStr = json.optString("UtcNow");
		// UtcNow is parsed with the explicit pattern yyyy/MM/dd HH:mm:ss, while EndTime below uses
		// the one-argument overload.
		Date utcServerDate = DateTimeUtility.covertStringToDate(utcNowStr, "yyyy/MM/dd HH:mm:ss");
		Date localServerDate = DateTimeUtility.convertUtcToLocal(utcServerDate);
		JSONArray subscriptions = json.optJSONArray("Subscriptions");
		// If Subscriptions is missing or empty, both result lists stay as the empty lists Result
		// starts with.
		if (subscriptions != null && subscriptions.length() > 0) {
			ArrayList<SubscriptionsItem> expiredItems = new ArrayList<>();
			ArrayList<SubscriptionsItem> nonExpiredItems = new ArrayList<>();
			for (int i = 0; i < subscriptions.length(); i++) {
				JSONObject subscriptionObject = subscriptions.optJSONObject(i);
				if (subscriptionObject != null) {
					JSONObject subscriptionLicenseObject = subscriptionObject.optJSONObject("License");
					// Entries that are not objects or have no License object are skipped and
					// appear in neither list.
					if (subscriptionLicenseObject != null) {
						SubscriptionsItem item = new SubscriptionsItem();
						item.name = subscriptionLicenseObject.optString("Name");
						String lienseEndtimeStr = subscriptionObject.optString("EndTime");
						Date lienseEndtimeDateUtc = DateTimeUtility.covertStringToDate(lienseEndtimeStr);
						Date lienseEndtimeDateLocal = DateTimeUtility.convertUtcToLocal(lienseEndtimeDateUtc);
						item.endDate = lienseEndtimeDateLocal;
						// An end time equal to the server's now is not after it, so the
						// subscription counts as expired.
						if (lienseEndtimeDateLocal.after(localServerDate)) {
							// Whole days left, truncated: an end 2.5 days ahead is 216,000,000 ms
							// / 86,400,000 = 2. Less than one full day gives 0 while the item is
							// still non-expired.
							item.surplusDays = (int) ((lienseEndtimeDateLocal.getTime() - localServerDate.getTime()) / (24 * 60 * 60 * 1000));
							if (item.surplusDays < 0) {
								item.surplusDays = 0;
							}
							item.isExpired = false;
							nonExpiredItems.add(item);
						} else {
							item.isExpired = true;
							expiredItems.add(item);
						}
					}
				}
			}
			// Sort puts the fewest remaining days first. Sort2 puts the oldest end date first
			// among expired items.
			Collections.sort(nonExpiredItems, new Sort());
			Collections.sort(expiredItems, new Sort2());
			result.expiredItems = expiredItems;
			result.nonExpiredItems = nonExpiredItems;
		}
		return result;
	}
	public class Result {
		/**
		 * deserializeResult overwrites this with optInt, so a missing Code becomes 0; -1 remains
		 * only if deserialization never ran.
		 */
		public int code = -1;
		public List<String> textList = new ArrayList<>();
		public ArrayList<SubscriptionsItem> expiredItems = new ArrayList<>();
		public ArrayList<SubscriptionsItem> nonExpiredItems = new ArrayList<>();
	}
	/**
	 * Orders by surplusDays ascending and treats a null item as equal to anything.
	 */
	public class Sort implements Comparator<SubscriptionsItem> {

		@Override
		public int compare(SubscriptionsItem lhs, SubscriptionsItem rhs) {
			if (lhs == null || rhs == null) {
				return 0;
			}
			if (lhs.surplusDays > rhs.surplusDays) {
				return 1;
			} else if (lhs.surplusDays < rhs.surplusDays) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Orders by endDate ascending. It calls endDate.after directly, so both items need a non-null
	 * endDate, which deserializeResult always assigns from convertUtcToLocal.
	 */
	public class Sort2 implements Comparator<SubscriptionsItem> {

		@Override
		public int compare(SubscriptionsItem lhs, SubscriptionsItem rhs) {
			if (lhs == null || rhs == null) {
				return 0;
			}
			if (lhs.endDate.after(rhs.endDate)) {
				return 1;
			} else if (lhs.endDate.before(rhs.endDate)) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	public static class SubscriptionsItem implements Parcelable {
		public Date endDate;
		public int surplusDays;
		public String name;
		public boolean isExpired;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// -1 stands for a null endDate. The fields must be read back in this same order: long,
			// int, String, byte.
			dest.writeLong(this.endDate != null ? this.endDate.getTime() : -1);
			dest.writeInt(this.surplusDays);
			dest.writeString(this.name);
			// Parcel has no boolean writer here, so the flag goes as byte 1 or 0 and is read back
			// as nonzero.
			dest.writeByte(this.isExpired ? (byte) 1 : (byte) 0);
		}

		public SubscriptionsItem() {
		}

		protected SubscriptionsItem(Parcel in) {
			long tmpEndDate = in.readLong();
			// Mirrors writeToParcel: -1 turns back into a null endDate.
			this.endDate = tmpEndDate == -1 ? null : new Date(tmpEndDate);
			this.surplusDays = in.readInt();
			this.name = in.readString();
			this.isExpired = in.readByte() != 0;
		}

		/**
		 * Android requires a static CREATOR field to rebuild Parcelable objects; it delegates to
		 * the Parcel constructor.
		 */
		public static final Parcelable.Creator<SubscriptionsItem> CREATOR = new Parcelable.Creator<SubscriptionsItem>() {
			public SubscriptionsItem createFromParcel(Parcel source) {
				return new SubscriptionsItem(source);
			}

			public SubscriptionsItem[] newArray(int size) {
				return new SubscriptionsItem[size];
			}
		};
	}
}
