/*
 * Mutable holder for the card verification fields; serialize writes them as one JSON object with
 * fixed keys, in declaration order.
 */
package mimeno.app.login;

import android.common.Guid;
import android.common.json.JsonWriter;

public class CardVerification
{
	public int type;

	public Guid joiningCorporationId;

	public String userName;

	public String corporationName;

	public String accountName;

	public String password;

	public String title;

	public String mobile;

	public String telephone;

	/**
	 * Leaves every reference field null and type 0, for callers that fill the fields one by one.
	 */
	public CardVerification()
	{

	}

	public CardVerification(int type, Guid joiningCorporationId,
			String userName, String corporationName, String accountName,
			String password, String title, String mobile, String telephone)
	{
		this.type = type;
		this.joiningCorporationId = joiningCorporationId;
		this.userName = userName;
		this.corporationName = corporationName;
		this.accountName = accountName;
		this.password = password;
		this.title = title;
		this.mobile = mobile;
		this.telephone = telephone;
	}

	/**
	 * Reads each field of start directly, so start must not be null. The writer is not closed
	 * here; the caller closes it after this object.
	 */
	public static void serialize(JsonWriter writer, CardVerification start)
	{
		writer.beginObject();
		writer.name("Type").value(start.type);
		writer.name("JoiningCorporationId").value(start.joiningCorporationId);
		writer.name("UserName").value(start.userName);
		writer.name("CorporationName").value(start.corporationName);
		writer.name("AccountName").value(start.accountName);
		writer.name("Password").value(start.password);
		writer.name("Title").value(start.title);
		writer.name("Mobile").value(start.mobile);
		writer.name("Telephone").value(start.telephone);
		writer.endObject();
	}
}
