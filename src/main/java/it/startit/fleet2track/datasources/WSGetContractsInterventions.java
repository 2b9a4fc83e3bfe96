/*
 * Fetches POIs with their daily contract interventions for the current person, either all of them
 * or a single POI by code, and updates the cache GlobalData.mPoiInterventions. With no code, the
 * whole result replaces the cache. With a code, only the first returned POI is inserted or
 * replaced by its code, and that code is echoed as codePoi. External contract users also send
 * their contract code. Results go out as GET_CONTRACT_INTERVENTIONS_SUCCESS or
 * GET_CONTRACT_INTERVENTIONS_FAILED.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetContractsInterventions extends HTTPSAbstractCall{

	/**
	 * Null means the request covers all POIs; kept from getContractsInterventions for the response
	 * handler.
	 */
	private String poiCode = null;

	public void getContractsInterventions( Context mContext, String poiCode){
    	this.mContext = mContext;
		this.poiCode = poiCode;
		try {
			String ws_url = "https://api.provider.example/api/Contracts/GetPoisWithDailyInterventions";
			JSONObject jsonData = new JSONObject();
			jsonData.put("personCode", GlobalData.personCode);
			jsonData.put("codePoi", poiCode);
			jsonData.put("callerInfo", new CallerInfo().toJson());

			if(GlobalData.isExternalUserContract())
				jsonData.put("contractCode", GlobalData.contractCode);

			doPostRequest(ws_url, jsonData.toString(), false);
		}catch (Exception e){
			Intent intent = new Intent("GET_CONTRACT_INTERVENTIONS_FAILED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}		
	}

	@Override
	protected void getRequestResult(int responseCode, JSONArray jsonArray) {
		Intent intent = new Intent();
	    if (responseCode == HttpURLConnection.HTTP_OK) {
	    	try{
	    		List<Poi> contractsInterventionsList = Poi.parsePoiArray(jsonArray);

	    		if(poiCode==null){
					GlobalData.mPoiInterventions = contractsInterventionsList;
				}else{
	    			// An empty result leaves the cache as it is, yet codePoi is still sent and the
	    			// action is success.
	    			if(contractsInterventionsList.size()>0){
	    				Poi poi = contractsInterventionsList.get(0);
						int position = GlobalData.getPoiIndexInCache(poi.code);
						if(position == -1) {
							GlobalData.mPoiInterventions.add(poi);
						}else{
							GlobalData.mPoiInterventions.set(position, poi);
						}
					}

	    			intent.putExtra("codePoi", poiCode);
				}

	    		
				intent.setAction("GET_CONTRACT_INTERVENTIONS_SUCCESS");	    		
	    	}catch(Exception e){
				intent.setAction("GET_CONTRACT_INTERVENTIONS_FAILED");
	    	}
		} else {
			intent.setAction("GET_CONTRACT_INTERVENTIONS_FAILED");
		}
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	@Override
	protected void getRequestResult(int responseCode, JSONObject jsonObj) {
		// A 200 body that is not JSON also reaches the JSONArray overload, which reports it.
		if (responseCode == HttpURLConnection.HTTP_OK && jsonObj == null)
			return;
		Intent intent = new Intent("GET_CONTRACT_INTERVENTIONS_FAILED");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
