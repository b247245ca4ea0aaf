/*
 * Holds contract contact details. fromJson reads them from lower-camel keys, and toJson writes
 * them as a JSON string under a different set of keys, such as Contract_Name and TaxCode. Because
 * the key sets differ, fromJson does not read the output of toJson back into the same fields.
 */
package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class ContractInfo {
	public String name = "";
	public String email = "";
	public String company = "";
	public String phone = "";
	public String address = "";
	public String contractAddress = "";
	public String taxCode = "";
	public String contractCode = "";
	
    /**
     * Never returns null: a null object gives an instance with every field empty, and missing keys
     * also read as empty strings.
     */
    public static ContractInfo fromJson(JSONObject obj) 
    {
        ContractInfo info = null;
        try 
        {
        	info = new ContractInfo();
            if (obj == null) return info;
            
            info.name = obj.optString("name");
            info.email = obj.optString("email");
            info.company = obj.optString("company");
            info.phone = obj.optString("phone");
            info.address = obj.optString("address");
            info.contractAddress = obj.optString("contractAddress");
            info.taxCode = obj.optString("taxCode");
            info.contractCode = obj.optString("contractCode");
        }
        catch (Exception e) {
        	Logger.logException(TAG, e);
        }
        return info;
    }

	public String toJson() {
		JSONObject obj = null;
		try 
		{
			obj = new JSONObject();
			obj.put("Contract_Name", this.name);
			obj.put("Contract_Company", this.company);
			obj.put("Contract_Email", this.email);
			obj.put("Contract_Phone", this.phone);
			obj.put("Address", this.address);
			obj.put("Contract_Address", this.contractAddress);
			obj.put("TaxCode", this.taxCode);
		}
		catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }
		// Falls back to an empty string when no object was built.
		return obj != null ? obj.toString() : "";
	}
	
	private static final String TAG = "bf";
}
