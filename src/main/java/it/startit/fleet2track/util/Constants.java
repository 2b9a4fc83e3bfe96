/*
 * Holds the app's shared fixed values in one interface, so any class can use them either by
 * implementing it or by qualifying them as Constants.NAME. Every field is implicitly public,
 * static and final. The groups cover Android request and notification codes, broadcast action and
 * intent extra names, JSON field names for request and response bodies, preference keys, numeric
 * codes exchanged with the server, endpoint URLs, shared date formatters, a table mapping vehicle
 * type to icon, and a list of event codes. String and primitive fields initialised with literals
 * are compile-time constants, so reading them does not initialise the interface. The formatters,
 * the icon array and the event list are single objects, created once and shared by every caller.
 */
package it.startit.fleet2track.util;

import it.startit.fleet2track.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This interface contains declarations of constant values.
 */
public interface Constants
{
	/**
	 * Compile-time constant: each class that reads it gets the value copied into its own bytecode,
	 * so after editing it every referencing class must be recompiled, which a full build does but
	 * an incremental one may miss.
	 */
	boolean	BLUETOOTH_SERIAL_USE_ENCRYPT		= true;
	/**
	 * As a constant false, any block guarded by if (APIV2_STAGING) still has to compile, but javac
	 * may leave that block out of the class file entirely.
	 */
	boolean	APIV2_STAGING						= false;

	// ---------------- notifications -----------------------
	int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;


	// ------------------ Permissions -------------------------------
	// PERMISSIONS request code.
	int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE		= 101;
	/**
	 * Request codes come back unchanged in the permission result callback, which branches on them
	 * to tell which request is being answered, so each must stay distinct from the others (101 to
	 * 106); a new permission needs a new unused number.
	 */
	int PERMISSIONS_REQUEST_LOCATION        			= 102;
	int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE 		= 103;
	int PERMISSIONS_REQUEST_BT_CONNECT					= 104;
	int PERMISSIONS_REQUEST_BT_SCAN						= 105;
	int PERMISSIONS_REQUEST_MANAGE_EXTERNAL_STORAGE		= 106;

	// -------------------- BroadCast actions ---------------------
	String CHANGE_STATUS_ACTION_BROADCAST			= "change_vehicle_status_success";
	/**
	 * Intent filters match an action by exact, case-sensitive string value, not by constant name,
	 * so sender and receiver must use the same constant, and no two actions in this block may
	 * share a value or one receiver would catch the other's broadcast.
	 */
	String CHANGE_STATUS_FAILED_ACTION_BROADCAST	= "change_vehicle_status_failed";
	String GETGROUPS_FAILED_ACTION_BROADCAST		= "getgroups_failed";
	String GETGROUPS_SUCCESS_ACTION_BROADCAST 		= "getgroups_success";
	/**
	 * Lower-case and upper-case values work the same way; only equality between the sending and
	 * the receiving side matters.
	 */
	String HISTORY_SUCCESS_ACTION_BROADCAST 		= "HISTORY_SUCCESS_ACTION_BROADCAST";
	String HISTORY_EXTRA_SUCCESS					= "HISTORY_EXTRA_SUCCESS";
	String LOGIN_ACTION_BROADCAST					= "login_success";
	String REALTIME_SUCCESS_ACTION_BROADCAST 		= "REALTIME_SUCCESS_ACTION_BROADCAST";
	String LOGIN_FAILED_ACTION_BROADCAST			= "login_failed";
	String LOGIN_REGISTER_DEVICE_ACTION_BROADCAST	= "login_register_device";
	String INSERT_POI_ACTION_BROADCAST				= "insert_poi_success";
	String INSERT_POI_FAILED_ACTION_BROADCAST		= "insert_poi_failed";
	String GET_POI_CATEGORIES_SUCCESS				= "get_categ_success";
	String GET_POI_CATEGORIES_FAILED 				= "get_categ_failed";
	String UPDATE_LOCATION_ACTION_BROADCAST 		= "UPDATE_LOCATION_ACTION_BROADCAST";
	String UPDATE_USER_POSITION_TRACE_SUCCESS 		= "UPDATE_USER_POSITION_TRACE_SUCCESS";
	String ON_LAST_POSITION_READY 					= "ON_LAST_POSITION_READY";
	String GET_SALESFORCES_ACTION_BROADCAST			= "get_salesforces_success";
	/**
	 * Sits among the action names, but nothing here ties it to a particular broadcast; code that
	 * reads it has to agree with code that writes it on which intent carries it.
	 */
	String GET_SALESFORCES_ACTION_RES_COUNT			= "salesforces_count";
	String GET_SALESFORCES_FAILED_ACTION_BROADCAST	= "get_salesforces_failed";
	String GET_UNPAIRED_SUCCESS						= "unpaired_device";
	String UPDATE_SALESFORCES_SUCCESS 				= "update_salesforces_success";
	String UPDATE_SALESFORCES_FAILED 				= "update_salesforces_failed";
	String GET_ATTACHMENTS_SUCCESS 					= "GET_ATTACHMENTS_SUCCESS";
	String GET_ATTACHMENTS_FAILED 					= "GET_ATTACHMENTS_FAILED";
	String GET_ATTACHMENT_STREAM_SUCCESS 			= "GET_ATTACHMENT_STREAM_SUCCESS";
	String GET_ATTACHMENT_STREAM_FAILED 			= "GET_ATTACHMENT_STREAM_FAILED";
	String DELETE_ATTACHMENT_SUCCESS				= "DELETE_ATTACHMENT_SUCCESS";
	String DELETE_ATTACHMENT_FAILED					= "DELETE_ATTACHMENT_FAILED";
	String INSERT_ATTACHMENT_SUCCESS				= "INSERT_ATTACHMENT_SUCCESS";
	String INSERT_ATTACHMENT_FAILED					= "INSERT_ATTACHMENT_FAILED";

	/**
	 * Paired SUCCESS and FAILED actions let one receiver register for both and tell the outcome
	 * from intent.getAction() alone.
	 */
	String GET_SALESFORCE_ROUTES_SUCCESS			= "GET_SALESFORCE_ROUTES_SUCCESS";
	String GET_SALESFORCE_ROUTES_FAILED				= "GET_SALESFORCE_ROUTES_FAILED";
	String ASSIGN_ROUTE_SET_FAILED					= "ASSIGN_ROUTE_SET_FAILED";
	String ASSIGN_ROUTE_SET_SUCCESS					= "ASSIGN_ROUTE_SET_SUCCESS";
	String ASSIGN_ROUTE_LEAVE_SUCCESS				= "ASSIGN_ROUTE_LEAVE_SUCCESS";
	String ASSIGN_ROUTE_LEAVE_FAILED				= "ASSIGN_ROUTE_LEAVE_FAILED";
	String CHANGE_PLATE_ROUTE_SUCCESS				= "CHANGE_PLATE_ROUTE_SUCCESS";
	String CHANGE_PLATE_ROUTE_FAILED				= "CHANGE_PLATE_ROUTE_FAILED";
	String GET_DASHBOARD_SUCCESS					= "GET_DASHBOARD_SUCCESS";
	String GET_DASHBOARD_FAILED						= "GET_DASHBOARD_FAILED";
	String GET_NOTIFICATIONS_SUCCESS				= "GET_NOTIFICATIONS_SUCCESS";
	String GET_NOTIFICATIONS_FAILED					= "GET_NOTIFICATIONS_FAILED";
	String GET_NOTIFICATIONS_COUNT_SUCCESS			= "GET_NOTIFICATIONS_COUNT_SUCCESS";
	String GET_NOTIFICATIONS_COUNT_FAILED			= "GET_NOTIFICATIONS_COUNT_FAILED";

	String ADD_INTERVENTION_ALERT_SUCCESS			= "ADD_INTERVENTION_ALERT_SUCCESS";
	String ADD_INTERVENTION_ALERT_FAILED			= "ADD_INTERVENTION_ALERT_FAILED";
	String DELETE_INTERVENTION_ALERT_SUCCESS		= "DELETE_INTERVENTION_ALERT_SUCCESS";
	String DELETE_INTERVENTION_ALERT_FAILED			= "DELETE_INTERVENTION_ALERT_FAILED";

	String GET_INTERVENTION_ALERTS_SUCCESS			= "GET_INTERVENTION_ALERTS_SUCCESS";
	String GET_INTERVENTION_ALERTS_FAILED			= "GET_INTERVENTION_ALERTS_FAILED";
	String DELETE_INTERV_ATTACHMENTS_SUCCESS       	= "DELETE_INTERV_ATTACHMENTS_SUCCESS";
	String DELETE_INTERV_ATTACHMENTS_FAILED        	= "DELETE_INTERV_ATTACHMENTS_FAILED";
	/**
	 * The value differs from the constant's name, so a receiver works only when it matches the
	 * value through this constant; a hand-written filter string copied from the name would never
	 * fire.
	 */
	String INSERT_CAR_SHARING_HISTORY_DATA_SUCCESS 	= "SEND_CAR_SHARING_COMMAND_SUCCESS";
	String INSERT_CAR_SHARING_HISTORY_DATA_FAILED 	= "SEND_CAR_SHARING_COMMAND_FAILED";

	String GET_CONTRACT_INTERVENTIONS_FAILED		= "GET_CONTRACT_INTERVENTIONS_FAILED";
	String GET_CONTRACT_INTERVENTIONS_SUCCESS		= "GET_CONTRACT_INTERVENTIONS_SUCCESS";
	String GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_FAILED  = "GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_FAILED";
	String GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_SUCCESS = "GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_SUCCESS";
	String UPDATE_CONTRACT_INTERVENTION_SUCCESS		= "UPDATE_CONTRACT_INTERVENTION_SUCCESS";
	String UPDATE_CONTRACT_INTERVENTION_FAILED		= "UPDATE_CONTRACT_INTERVENTION_FAILED";
	String GET_VEHICLES_FAILED						= "GET_VEHICLES_FAILED";
	String SUCCESS_GET_VEHICLES						= "SUCCESS_GET_VEHICLES";
	String UPDATE_POI_LOCATION_SUCCESS				= "UPDATE_POI_LOCATION_SUCCESS";
	String UPDATE_POI_LOCATION_FAILED				= "UPDATE_POI_LOCATION_FAILED";
	String FOUND_BEACON_TO_INIT               		= "FOUND_BEACON_TO_INIT";
	String BEACON_CHECK_STATE_CHANGE           		= "BEACON_CHECK_STATE_CHANGE";
	/**
	 * From here on the SUCCESS or FAILED word moves from the end of the name to the start, but
	 * each name keeps its own value; the naming order has no effect on matching.
	 */
	String SUCCESS_SET_DIGOUT               		= "SUCCESS_SET_DIGOUT";
	String SET_DIGOUT_FAILED               			= "SET_DIGOUT_FAILED";
	String SUCCESS_START_WORKSHIFT               	= "SUCCESS_START_WORKSHIFT";
	String START_WORKSHIFT_FAILED               	= "START_WORKSHIFT_FAILED";
	String SUCCESS_STOP_WORKSHIFT               	= "SUCCESS_STOP_WORKSHIFT";
	String STOP_WORKSHIFT_FAILED               		= "STOP_WORKSHIFT_FAILED";
	String SUCCESS_CANCEL_WORKSHIFT               	= "SUCCESS_CANCEL_WORKSHIFT";
	String CANCEL_WORKSHIFT_FAILED               	= "CANCEL_WORKSHIFT_FAILED";
	String SUCCESS_EDIT_WORKSHIFT_NOTES             = "SUCCESS_EDIT_WORKSHIFT_NOTES";
	String EDIT_WORKSHIFT_NOTES_FAILED               	= "EDIT_WORKSHIFT_NOTES_FAILED";
	String SUCCESS_GET_DAILY_WORKSHIFTS             = "SUCCESS_GET_DAILY_WORKSHIFTS";
	String GET_DAILY_WORKSHIFTS_FAILED               	= "GET_DAILY_WORKSHIFTS_FAILED";
	String SUCCESS_ADD_LUNCH_TIME             = "SUCCESS_ADD_LUNCH_TIME";
	String ADD_LUNCH_TIME_FAILED               	= "ADD_LUNCH_TIME_FAILED";
	String BEACONS_SEND_FAILED               		= "BEACONS_SEND_FAILED";
	String BEACONS_RESET_FAILED               		= "BEACONS_RESET_FAILED";
	String SUCCESS_BEACONS_SEND                = "SUCCESS_BEACONS_SEND";
	String SUCCESS_BEACONS_RESET               = "SUCCESS_BEACONS_RESET";
	String GET_PLATES_FAILED						= "GET_PLATES_FAILED";
	String GET_PLATES_SUCCESS               		= "GET_PLATES_SUCCESS";
	String CONNECTION_IS_AVAILABLE_AGAIN			= "CONNECTION_IS_AVAILABLE_AGAIN";

	/**
	 * These three use the same exact-match rule as the broadcast actions above.
	 */
	String REQUEST_STOP_WORKSHIFT					= "REQUEST_STOP_WORKSHIFT";
	String REQUEST_CANCEL_WORKSHIFT					= "REQUEST_CANCEL_WORKSHIFT";
	String REQUEST_EDIT_WORKSHIFT					= "REQUEST_EDIT_WORKSHIFT";

	String ACTION_REFRESH_PUSHPINS 					= "ACTION_REFRESH_PUSHPINS";
	String EXTRA_NOTIFICATIONS                   	= "EXTRA_NOTIFICATIONS";
	String EXTRA_DASHBOARD_DATA                  	= "EXTRA_DASHBOARD_DATA";
	String EXTRA_RESETTED_BEACON_PLATES            	= "EXTRA_RESETTED_BEACON_PLATES";
	/**
	 * The extra is stored under the value given here, not under the constant's name, so putExtra
	 * and getBooleanExtra (or whichever getter) must both go through this constant to find it.
	 */
	String EXTRA_SHOW_CHOISE_DIALOG           		= "EXTRA_FOR_CHANGE";
	String EXTRA_ADDRESS                      		= "EXTRA_ADDRESS";
	String EXTRA_LATITUDE                     		= "EXTRA_LATITUDE";
	String EXTRA_LONGITUDE                    		= "EXTRA_LONGITUDE";
	String EXTRA_ASK_CONFIRMATION             		= "EXTRA_ASK_CONFIRMATION";
	String EXTRA_PLATE                        		= "EXTRA_PLATE";
	String EXTRA_ERROR_CODE                   		= "EXTRA_ERROR_CODE";
	/**
	 * Extra keys are plain Bundle keys; a reader using a different key gets the type's default
	 * (null, false or 0) rather than an error.
	 */
	String EXTRA_CAR_SHARING_HISTORY_EVENT_TO_REMOVE	= "EXTRA_CAR_SHARING_HISTORY_EVENT_TO_REMOVE";
	String PARAM_SHARE                        		= "PARAM_SHARE";

	String NOTIFY_LOCATION_UPDATE_SERVICE_STOPPED = "NOTIFY_LOCATION_UPDATE_SERVICE_STOPPED";

	String ON_ACTIVITY_RESULT                   	= "ON_ACTIVITY_RESULT";

	/**
	 * These two keys carry objects between components; the reading side must use the same key and
	 * the same value type that was written.
	 */
	String VEHICLE_CAR_SHARING						= "vehicleCarSharing";
	String VEHICLE_DATA								= "vehicleData";

	/**
	 * Command text and command id are separate constants, so a command is identified by its string
	 * while the numeric id travels in its own field.
	 */
	String CARSHARING_COMMAND_CLOSED 				= "closed";
	/**
	 * CLOSED and LVCANGETINFO both use id 3, so a check on the id alone matches either one;
	 * telling them apart takes the command string.
	 */
	int CARSHARING_COMMAND_CLOSED_ID 				= 3;
	String CARSHARING_COMMAND_ENABLEDOUT1 			= "enable DOUT1";
	String CARSHARING_COMMAND_DISABLEDOUT1 			= "disable DOUT1";
	int CARSHARING_COMMAND_CANCELED_ID 				= 2;
	String CARSHARING_COMMAND_LVCANGETINFO 			= "lvcangetinfo";
	int CARSHARING_COMMAND_LVCANGETINFO_ID 			= 3;
	String CARSHARING_COMMAND_LVCANOPENALLDOORS 	= "lvcanopenalldoors";
	int CARSHARING_COMMAND_LVCANOPENALLDOORS_ID 	= 11;
	String CARSHARING_COMMAND_LVCANCLOSEALLDOORS 	= "lvcanclosealldoors";
	int CARSHARING_COMMAND_LVCANCLOSEALLDOORS_ID 	= 12;
	/**
	 * Origin codes run 0, 1, 2, and the shown constants use no other values.
	 */
	int CARSHARING_ORIGIN_VALUE_NONE 				= 0;
	int CARSHARING_ORIGIN_VALUE_APP 				= 1;
	int CARSHARING_ORIGIN_VALUE_WEB 				= 2;

	// Attachment sections
	int ATTACH_SECTION_VEHICLE						= 0;
	/**
	 * Section codes jump from 1 to 4, so these three numbers must be sent exactly as they are and
	 * cannot be used as array indexes without gaps.
	 */
	int ATTACH_SECTION_SALESFORCE					= 1;
	int ATTACH_SECTION_CONTRACTS					= 4;

	// IO types
	int IO_TYPE_FLAG								= 0;
	/**
	 * IO type codes form an unbroken run from 0 to 4, so a value outside that range matches none
	 * of these constants.
	 */
	int IO_TYPE_CAN									= 1;
	int IO_TYPE_SENSOR								= 2;
	int IO_TYPE_TACHO								= 3;
	int IO_TYPE_CONTINENTAL							= 4;

	/**
	 * JSON field names are case-sensitive, so each value must match the server's field name
	 * character for character; a renamed constant is harmless but a changed value breaks parsing
	 * or leaves the field unread.
	 */
	String JSON_TOKEN                             	= "token";
	String JSON_CONTRACT_CODE                    	= "contractCode";
	String JSON_STATUS                            	= "status";
	String JSON_STATUS_DESC                       	= "statusDescription";
	String JSON_EVENT_ID                          	= "eventId";
	String JSON_DESCRIPTION                       	= "description";
	String JSON_SPEED                             	= "speed";
	String JSON_ANGLE                             	= "angle";
	String JSON_POLICIES                          	= "policies";
	String JSON_ADDRESS                             = "address";
	String JSON_PLACE                             	= "place";
	String JSON_TYPE                            	= "type";
	String JSON_TARGET                            	= "target";
	String JSON_MESSAGE                           	= "message";
	String JSON_ENABLE                       		= "enable";
	/**
	 * Capitalised, unlike most keys here, so "date" in a payload would not match it.
	 */
	String JSON_DATE                           		= "Date";
	String JSON_CHECKIN                           	= "localCheckin";
	String JSON_CHECKOUT                          	= "localCheckout";
	String JSON_TODO                              	= "localTodo";
	String JSON_DURATION_CYCLE                    	= "localDurationCycle";
	String JSON_IS_CYCLE                          	= "isCycle";
	String JSON_LAST_SENT                         	= "lastSent";
	String JSON_NOTES                             	= "notes";
	String JSON_NOTESALERT                          = "notesAlert";
	String JSON_FILESTREAM							= "fileStream";
	String JSON_SIGNATURE_STREAM					= "signatureStream";
	String JSON_SIGNATURE_NAME						= "signatureName";
	String JSON_IS_CLIENT_STOCK						= "isClientStock";
	String JSON_SIGNATURE_LOG						= "signatureLog";
	String JSON_FILENAME                   			= "filename";
	String JSON_USERNAME                          	= "username";
	String JSON_PASSWORD                          	= "password";
	String JSON_OS_TYPE                           	= "OSType";
	String JSON_OS_VERSION                        	= "OSVersion";
	String JSON_DEVICE_ID                         	= "deviceId";
	String JSON_CODE                              	= "code";
	String JSON_MODEL                   			= "model";
	String JSON_NAME                            	= "name";
	String JSON_PERSON_NAME                       	= "personName";
	String JSON_PERSON_CODE                       	= "personCode";
	String JSON_ID                     				= "id";
	String JSON_TITLE                     			= "title";
	String JSON_ID_VEHICLE							= "idVehicle";
	String JSON_TYPE_ALERT							= "typeAlert";
	/**
	 * Although placed among the JSON keys, its value is used as a preference key, so renaming it
	 * would lose values already stored under it.
	 */
	String PREFS_PERSON_CODE						= "PREFS_PERSON_CODE";
	String JSON_CODE_POI                          	= "codePoi";
	String JSON_CALLER_INFO                          = "callerInfo";
	String JSON_LOCATION                          	= "location";
	String JSON_GET_POI                           	= "getPoi";
	String JSON_OUTCOME                           	= "outcome";
	String JSON_DRIVER                            	= "driver";
	String JSON_PLATE                             	= "plate";
	String JSON_POI                               	= "poi";
	String JSON_FEATURES_DOUT                     	= "featureDout";
	String JSON_ROUTE_CODE                     		= "routeCode";
	String JSON_ROUTE_DESCRIPTION                  	= "routeDescription";
	String JSON_LONGITUDE                         	= "longitude";
	String JSON_LATITUDE                          	= "latitude";
	String JSON_RECURRENT_CYCLE                   	= "recurrentCycle";
	String JSON_ONLY_AVAILABLE                   	= "onlyAvailable";
	String JSON_EXPIRE                            	= "expire";
	String JSON_VERSION                           	= "version";
	String JSON_PRIORITY                          	= "priority";
	String JSON_PUSH_TYPE                         	= "pushType";
	String JSON_LINK                              	= "link";
	String JSON_LINK_DESCR                        	= "linkDescription";
	String JSON_CAUSAL                            	= "causal";
	String JSON_HAS_POSITION                      	= "hasPosition";
	String JSON_ELEMENT_ID                        	= "elementId";
	String JSON_SALESFORCE_ID						= "salesforceID";
	String JSON_ATTACHMENTS							= "attachments";
	String JSON_VEHICLE_ID							= "vehicleID";
	String JSON_INTERVENTION_ID						= "interventionID";
	String JSON_INTERVENTIONS						= "interventions";
	String JSON_ENABLE_MOBILE_ROUTE					= "isMobileRouteEnabled";
	String JSON_ENABLE_SALESFORCE					= "isSalesforceEnabled";
	String JSON_LAST_POSITION_DATETIME             	= "lastPositionDatetime";
	String JSON_UPLOADEDBY							= "uploadedBy";
	String JSON_LOCAL_CREATIONDATE					= "localCreationDate";
	String JSON_LOCAL_DATE							= "localDate";
	String JSON_ATTACH_ID 							= "attachID";
	String JSON_CENTER_LATITUDE						= "centerLatitude";
	String JSON_CENTER_LONGITUDE					= "centerLongitude";
	String JSON_RADIUS								= "radius";
	String JSON_DURATION 							= "duration";
	String JSON_REMINDER 							= "reminder";
	String JSON_PERIOD_FROM							= "periodFrom";
	String JSON_PERIOD_TO							= "periodTo";
	String JSON_CREATED_BY							= "createdBy";
	String JSON_IDENTITY							= "identity";
	String JSON_USER_ROLE 							= "userRole";
	/**
	 * Differs from JSON_MESSAGE only by the capital M; both keys can sit in the same object as two
	 * separate fields.
	 */
	String JSON_MESSAGE_ERROR                    	= "Message";

	String JSON_APP_VERSION                    		= "appVersion";
	String JSON_APP_PACKAGENAME                		= "packageName";
	String JSON_OLD_DEVICE_ID                    	= "oldDeviceId";
	String JSON_LASTVEHICLEDASHBOARDDISTANCE     	= "lastVehicleDashboardDistance";
	String JSON_DISTANCE                    		= "distance";
	String JSON_DAILYKM                    			= "dailyKm";
	String JSON_UPDATE_SHOWN_FLAG                	= "updateShownFlag";
	String JSON_UPLOADED_LOCAL_DATE					= "uploadedLocalDate";
	String JSON_MACADDRESS 							= "macAddress";
	String JSON_DIGOUT_NUMBER 						= "digoutNumber";
	String JSON_REMOVING_LOCK 						= "removingLock";
	String JSON_LIST_PLATE_CARSHARING 				= "listPlate";
	String JSON_VEHICLE_CAR_SHARING 				= "listDeviceVehicleCarSharing";
	String JSON_DEVICE_NAME 						= "deviceName";
	String JSON_IMEI 		 						= "imei";
	String JSON_CAN_LOCK_DOORS 						= "canLockDoors";
	String JSON_CLIENT_CODE 						= "clientCode";
	String JSON_CAR_SHARING_EVENT_VALUE 			= "eventValue";
	String JSON_CAR_SHARING_COMMANDVAL 				= "commandVal";
	String JSON_CAR_SHARING_ORIGIN 					= "origin";
	String JSON_CAR_SHARING_ORIGIN_CODE 			= "originCode";
	String JSON_VEHICLE_STATUS 						= "vehicleStatus";
	String JSON_CLIENT_NAME 						= "clientName";
	String JSON_DEVICE_TO_ACCESS 					= "deviceToAccess";
	/**
	 * Used as it stands; the value listOfHistoryEvents is what goes on the wire.
	 */
	String JSON_CAR_SAHARING_LIST_HISTORY_EVENTS 	= "listOfHistoryEvents";
	String JSON_CAR_SHARING_UNIX_TIMESTAMP 			= "unixTimeStamp";
	String JSON_CULTURE 							= "culture";
	String JSON_CLIENT_HAS_TIME_TRACKING 			= "clientHasTimeTrackingEnabled";
	String JSON_CLIENT_HAS_SALESFORCE 				= "clientHasSalesforceEnabled";
	String JSON_CLIENT_HAS_CAR_SHARING 				= "clientHasCarSharingEnabled";
	String JSON_CLIENT_HAS_CONTRACTS 				= "clientHasContractsEnabled";
	String JSON_CLIENT_HAS_DISTRIBUTOR 				= "clientHasDistributorEnabled";
	String JSON_CAR_SHARING_ID 						= "idCarSharing";
	String JSON_CHECKIN_LOCATION 					= "checkInLocation";
	String JSON_CHECKOUT_LOCATION 					= "checkOutLocation";
	String JSON_BEACONS 							= "beacons";
	String JSON_ASSIGN_TO_CODE                      = "assignToCode";

	/**
	 * Label values of one or two letters; readers must compare against these exact strings, and
	 * two labels must not share a value.
	 */
	String PREFS_LABEL								= "type";
	String PREFS_LABEL_VEHICLEID					= "s";
	String PREFS_LABEL_PLATE						= "p";
	String PREFS_LABEL_DRIVER						= "d";

	// Actions for Notification handling
	String  					INTENT_ACTION_DISCONNECT 		= "it.startit.fleet2track.Disconnect";
	/**
	 * The activity is named by a string, so the compiler cannot catch a mismatch if that class is
	 * renamed or moved to another package; the string would have to be updated by hand.
	 */
	String						INTENT_CLASS_MAIN_ACTIVITY		= "it.startit.fleet2track.MainActivity";
	/**
	 * Intent extra key read by the receiving side to tell a launch from the service apart from
	 * other launches.
	 */
	String						IS_FROM_SERVICE                 = "IS_FROM_SERVICE";

	// Preferences
	String PREFS_NAME              				= "F2T_PREFERENCES";
	/**
	 * Stored preferences are looked up by these exact key strings inside the file named by
	 * PREFS_NAME; changing PREFS_NAME or any key value makes values saved earlier unreachable.
	 */
	String PREFS_USERNAME          				= "USERNAME";
	String PREFS_PASSWORD          				= "PASSWORD";
	/**
	 * The key value carries a suffix, so moving to a new suffix starts from an empty entry, and
	 * the flag stored under the old key is simply no longer read.
	 */
	String PREFS_LATEST_NEWS_SEEN	          	= "PREFS_LATEST_NEWS_SEEN_BUILD_73";
	String PREFS_TUTORIAL_DRAWER_MENU			= "PREFS_TUTORIAL_DRAWER_MENU";
	String PREFS_TUTORIAL_MAP					= "PREFS_TUTORIAL_MAP";
	String PREFS_TUTORIAL_SALESFORCE_TOOLBAR	= "PREFS_TUTORIAL_SALESFORCE_TOOLBAR";
	String PREFS_TUTORIAL_LIST_SALESFORCE_TOOLBAR	= "PREFS_TUTORIAL_LIST_SALESFORCE_TOOLBAR";
	String PREFS_TUTORIAL_CONTRACTS_MAP				= "PREFS_TUTORIAL_CONTRACTS_MAP";
	String PREFS_TUTORIAL_MAP_TOOLBAR				= "PREFS_TUTORIAL_MAP_TOOLBAR";
	String PREFS_TUTORIAL_CONTRACTS_MAP_TOOLBAR		= "PREFS_TUTORIAL_CONTRACTS_MAP_TOOLBAR";
	/**
	 * The stored key is the value posizione, not the constant name; keep the value as it is to
	 * keep saved settings readable.
	 */
	String PREFS_MY_LOCATION_ENABLED				= "posizione";
	String PREFS_SHOW_BUSINESS_LANDMARKS			= "PREFS_SHOW_BUSINESS_LANDMARKS";
	String PREFS_SHOW_BEACONS                		= "PREFS_SHOW_BEACONS";
	String PREFS_DRAW_POLYLINE                		= "PREFS_DRAW_POLYLINE";
	String PREFS_SHOW_TRAFFIC          	  			= "PREFS_SHOW_TRAFFIC";
	String PREFS_BADGE_COUNT          	  			= "PREFS_BADGE_COUNT";
	String PREFS_OLD_DEVICE_ID          	  		= "PREFS_OLD_DEVICE_ID";
	String PREFS_CLIENT_CODE          	  			= "PREFS_CLIENT_CODE";
	/**
	 * The token key's value does not follow the PREFS_ prefix style of its neighbours; only the
	 * value counts for lookups.
	 */
	String PREFS_FCM_TOKEN                					= "FCM_token";
	String PREFS_AZURE_HUB_ID          	  			= "registrationID";
	String PREFS_AZURE_HAS_NEW_TOKEN       			= "PREFS_AZURE_HAS_NEW_TOKEN";

	// Status codes
	int STATUS_CODE_OK							= 200;
	/**
	 * Standard HTTP status numbers, compared as plain ints, so a response code of 201 or 204
	 * equals none of them.
	 */
	int STATUS_CODE_FORBIDDEN 					= 403;
	int STATUS_CODE_CONFILICT 					= 409;
	/**
	 * Sits among the HTTP codes, but 10 lies outside the HTTP status range of 100 to 599.
	 */
	int STATUS_CODE_REGISTER_DEVICE 			= 10;

	/**
	 * Client identifiers are compared as exact strings; letter case and hyphens must match what
	 * the server returns.
	 */
	String CLIENT_DEVELOPER                     	= "e7812303-028c-4b41-b8da-614f32bd8ad8";
	String CLIENT_SANMARTINO                     	= "29120091451";

	/**
	 * News and alert type codes; any other number matches neither.
	 */
	int TYPE_NEWS 								= 0;
	int TYPE_ALERT 								= 1;

	/**
	 * Intervention type codes 0, 1 and 2.
	 */
	int INTERV_TYPE_NORMAL 						= 0;
	int INTERV_TYPE_ALERT 						= 1;
	int INTERV_TYPE_WEATHER_ALERT 				= 2;

	/**
	 * Text tags for the two kinds of intervention attachment, compared by exact value.
	 */
	String INTERV_ATTACH_TYPE_NORMAL 			= "INTERVENTION";
	String INTERV_ATTACH_TYPE_ALERT 			= "INTERVENTION_ALERT";

	/**
	 * Status codes climb one by one from 0 to 4, so NONE sorts before PLANNED, INPROGRESS, BLOCKED
	 * and DONE if code ever compares them numerically.
	 */
	int INTERV_STATUS_NONE 						= 0;
	int INTERV_STATUS_PLANNED 					= 1;
	int INTERV_STATUS_INPROGRESS 				= 2;
	int INTERV_STATUS_BLOCKED 					= 3;
	int INTERV_STATUS_DONE 						= 4;

	/**
	 * Role codes; admin and salesforce both equal 2, so a switch cannot list both as separate case
	 * labels, because Java rejects duplicate case constants.
	 */
	int SuperAdmin         						= 1;
	int admin              						= 2;
	int salesforce         						= 2;
	int externalUserContracts         			= 11;

	// Manage passepartout
	int passepartout							= 12;

	// Json selectFlag equivalents
	int manage_user                      		= 0;
	/**
	 * Flag codes are neither contiguous nor ordered, for example 1, 3, 56, 4, 7, so treat each one
	 * as an opaque identifier, not as a range or an index.
	 */
	int show_vehicle                     		= 1;
	int manage_poi                       		= 3;
	int contracts_show                      	= 56;
	int show_alerts                      		= 4;
	int groupings                        		= 7;
	int show_realtime							= 9;
	int manage_vehicle                      	= 8;
	/**
	 * Three digital-output flags, 41, 49 and 50; checkin_checkout_radius below also equals 50, so
	 * a numeric equality test cannot tell these two apart.
	 */
	int manage_digout                    		= 41;
	int manage_digout_enable             		= 49;
	int manage_digout_disable            		= 50;
	int refuelling                        		= 6;
	int mobile_route                    		= 5;
	int checkin_checkout_radius             	= 50;
	/**
	 * Shares its name with the field set declared in the car sharing block above, but this one is
	 * an int flag, so the two never collide as values.
	 */
	int vehicleData                        		= 10;

	// Upper Buttons
	int BUTTON_MENU         			   	= 0;
	/**
	 * Button codes 0 to 2 pick which action the upper button performs.
	 */
	int BUTTON_BACK              			= 1;
	int BUTTON_CLOSE             			= 2;

	// Services
	String SenderId             			= "YOUR_SENDER_ID";

	/**
	 * The connection string is a semicolon-separated list of Key=Value pairs: Endpoint,
	 * SharedAccessKeyName and SharedAccessKey. A client library splits it on those separators.
	 */
	String HubName              			= "YOUR_HUB_NAME";
	String HubListenConnectionString  		= "Endpoint=sb://notifications.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";

	// Notification
	String NOTIFICATION_CHANNEL_ID			= "555";
	/**
	 * On Android 8 and later, a notification is posted only to a channel that exists, so the id
	 * used when building notifications must equal the id the channel was created with; the name is
	 * the text users see in settings.
	 */
	String NOTIFICATION_CHANNEL_NAME		= "F2T Channel";
	String NOTIFICATION_CHANNEL				= "it.startit.fleet2track.Channel";

	// ---------------- Base urls ---------------------
	String URL_STORICO              		= "https://api.example/api/Location/GetHistory";
	/**
	 * Full endpoint URLs used as given; each request goes to exactly one of these strings.
	 */
	String URL_INSERT_POI           		= "https://api.example/api/Poi/insertPoi";
	String URL_INSERT_UPDATE_POI_LOCATION	= "https://api.example/api/Poi/updatePoiLocation";
	/**
	 * Ends with a slash, so a value appended by plain string concatenation becomes the next path
	 * segment; without the slash the two would run together.
	 */
	String URL_GROUPS               		= "https://api.example/api/Groups/getGroups/";
	String URL_CATEGORIES           		= "https://api.example/api/Poi/getPoiCategories";
	String URL_CHANGE_VEHICLE_STATUS 		= "https://api.example/api/Device/changeVehicleStatus/";
	String URL_GET_POIS_WITH_DAILY_INTERVENTIONS = "https://api.example/api/Contracts/GetPoisWithDailyInterventions";
	String URL_GET_POIS_WITHIN_RADIUS 		= "https://api.example/api/Contracts/getPoisWithinRadius";
	String URL_UPDATE_CONTRACT_INTERVENTION = "https://api.example/api/Contracts/updateContractIntervention";
	String URL_GET_BEACONS_TO_INIT			= "https://api.example/api/Device/getBeaconsToInit";
	String URL_SEND_BEACON_TO_INIT			= "https://api.example/api/Device/initBeacons";
	String URL_RESET_BEACONS				= "https://api.example/api/Device/resetBeacons";
	String URL_GET_PLATES					= "https://api.example/api/Device/getPlates";
	String URL_SET_DIGOUT					= "https://api.example/api/Device/setDigout";
	String URL_START_WORKSHIFT				= "https://api.example/api/TimeTracking/startWorkShift";
	String URL_STOP_WORKSHIFT				= "https://api.example/api/TimeTracking/stopWorkShift";
	String URL_CANCEL_WORKSHIFT				= "https://api.example/api/TimeTracking/cancelWorkShift";
	String URL_EDIT_WORKSHIFT_NOTES			= "https://api.example/api/TimeTracking/editWorkShiftNotes";
	String URL_ADD_LUNCH_TIME				= "https://api.example/api/TimeTracking/addLunchTime";
	String URL_GET_DAILY_WORKSHIFTS			= "https://api.example/api/TimeTracking/getDailyWorkShifts";
	String URL_GET_VEHICLES					= "https://api.example/api/TimeTracking/getVehicles";
	String URL_GET_DASHBOARD				= "https://api.example/api/Dashboard/GetDashBoard";
	String URL_NOTIFICATIONS				= "https://api.example/api/PushNotification/getPushNotifications";
	/**
	 * The endpoint path is read exactly as written, whatever the constant's spelling.
	 */
	String URL_DELETE_VEHILCE_ATTACHMENT	= "https://api.example/api/Device/DeleteAttachment";
	String URL_GET_SALESFORCES				= "https://api.example/api/Salesforce/getSalesforces";
	String URL_UPDATE_SALESFORCE			= "https://api.example/api/Salesforce/updateSalesforce";
	String URL_GET_ATTACHMENTS				= "https://api.example/api/Salesforce/getAttachments";
	String URL_GET_VEHICLE_ATTACHMENTS		= "https://api.example/api/Device/getAttachments";
	String URL_GET_ATTACHMENT_STREAM		= "https://api.example/api/Salesforce/getAttachmentStream";
	String URL_GET_VEHICLE_ATTACHMENT_STREAM= "https://api.example/api/Device/getAttachmentStream";
	String URL_DELETE_ATTACHMENT			= "https://api.example/api/Salesforce/DeleteAttachment";
	String URL_SEND_SALESFORCE_ATTACHMENTS	= "https://api.example/api/Salesforce/insertAttachment";
	String URL_SEND_VEHICLE_ATTACHMENTS		= "https://api.example/api/Device/insertAttachment";
	String URL_SEND_CAR_SHARING_HISTORY_EVENTS = "https://api.example/api/Device/SendCarSharingHistoryData";
	String URL_CHANGE_PLATE_ROUTE			= "https://api.example/api/Salesforce/ChangePlate";
	String URL_ASSIGN_ROUTE					= "https://api.example/api/Salesforce/AssignRoute";
	String URL_GET_SALESFORCE_ROUTES		= "https://api.example/api/Salesforce/GetSalesforceRoutes";
	String URL_ADD_INTERVENTION_ALERT		= "https://api.example/api/Contracts/addInterventionAlert";
	String URL_DELETE_INTERVENTION_ALERT	= "https://api.example/api/Contracts/deleteInterventionAlert";
	String URL_GET_INTERVENTION_ALERTS		= "https://api.example/api/Contracts/getInterventionAlerts";
	String URL_DELETE_INTERV_ATTACHMENT		= "https://api.example/api/Contracts/DeleteAttachments";
	String URL_SEND_INTERVENTIONS_ATTACHMENTS	= "https://api.example/api/Contracts/insertAttachment";
	String URL_LOGIN                   		= "https://api.example/api/Auth/AppLogin";
	String URL_REGISTER_DEVICE      		= "https://api.example/api/Auth/RegisterDevice";
	String URL_REALTIME             		= "https://api.example/api/Location/GetRealtime";
	String URL_SET_USER_POSITION            = "https://api.example/api/Location/SetUserPositionTrace";
	/**
	 * Base for building endpoint paths by concatenation; the trailing slash means relative paths
	 * must not start with one, or the URL gets a double slash.
	 */
	String URL_BASEV2               		= "https://api.example/api/";
	/**
	 * An icon file name appended to this base forms the full image URL.
	 */
	String BASE_URL_CATEGORIES_ICONS 		= "http://static.example/images/poi/";

	/**
	 * Produces dates such as yyyy-MM-dd with four-digit year and two-digit month and day,
	 * zero-padded, as used in URL parameters.
	 */
	SimpleDateFormat URL_TIMESTAMP_FORMAT 	= new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);

	// Date format for GUI
	SimpleDateFormat GUI_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
	/**
	 * Locale.getDefault() is read once, when the interface is initialised, so later changes of the
	 * device language do not change the day and month names this instance prints.
	 */
	SimpleDateFormat EXTENDED_DATE_FORMAT = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());
	/**
	 * HH is the 24-hour clock, 00 to 23, so five past two in the afternoon prints as 14:05.
	 */
	SimpleDateFormat GUI_TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.ITALIAN);
	SimpleDateFormat GUI_TIMESTAMP_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALIAN);

	// Version with seconds
	SimpleDateFormat GUI_TIMESTAMP_FORMAT_WITH_SECS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN);
	/**
	 * Omits the year, so parsing a string in this shape yields a Date whose year field is the
	 * pattern's default, not the current year.
	 */
	SimpleDateFormat GUI_TIMESTAMP_FORMAT_SHORT = new SimpleDateFormat("dd/MM HH:mm", Locale.ITALIAN);

	/**
	 * Z prints the zone as an RFC 822 offset such as +0100 and, when parsing, requires one in that
	 * shape, so a string ending in a plain Z letter fails with ParseException.
	 */
	SimpleDateFormat JSON_TIMESTAMP_FORMAT 	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ITALIAN);

	/**
	 * Has no zone field, so parsing reads the time in the formatter's time zone, the JVM default
	 * unless setTimeZone is called on this shared instance.
	 */
	SimpleDateFormat JSON_TIMESTAMP_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ITALIAN);

	//Format between yyyy-MM-dd HH:mm:ss do not need T reference
	SimpleDateFormat JSON_TIMESTAMP_FORMAT_WITHOUT_T 	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);

	// Format for APIV2 dates without the ms part
	SimpleDateFormat JSON_TIMESTAMP_FORMAT_APIV2 	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALIAN);
	// Format to retrieve single elements from dates
	SimpleDateFormat MINUTES_FORMAT         = new SimpleDateFormat("mm", Locale.ITALIAN);
	/**
	 * Each of these prints one date field, zero-padded: a minute value of 9 gives 09 and a year
	 * gives four digits, so Integer.parseInt on the result recovers the number.
	 */
	SimpleDateFormat HOURS_FORMAT           = new SimpleDateFormat("HH", Locale.ITALIAN);
	SimpleDateFormat DAY_OF_MONTH_FORMAT    = new SimpleDateFormat("dd", Locale.ITALIAN);
	SimpleDateFormat MONTH_FORMAT           = new SimpleDateFormat("MM", Locale.ITALIAN);
	SimpleDateFormat YEAR_FORMAT            = new SimpleDateFormat("yyyy", Locale.ITALIAN);
	/**
	 * Each row is a pair {vehicle type code, drawable resource id}, and lookup must scan the rows
	 * for a matching first element, because codes skip values such as 15 to 18 and so cannot serve
	 * as indexes. Several codes share an icon, for example 5, 6 and 7 all map to
	 * vehicle_icon_truck. A type code missing from the table matches no row, so the caller has to
	 * supply its own fallback. The array is a single shared mutable object.
	 */
	int[][] vehicleIcons = {                   
			{1, R.drawable.vehicle_icon_motorcycle},    // Motorino
			{2, R.drawable.vehicle_icon_car},           // Auto
			{3, R.drawable.vehicle_icon_autovan},       // Autofurgone
			{4, R.drawable.vehicle_icon_pickup},        // Pickup
			{5, R.drawable.vehicle_icon_truck},         // Mezzo pesante
			{6, R.drawable.vehicle_icon_truck},         // Autocarro
			{7, R.drawable.vehicle_icon_truck},         // Autocarro con casse ribaltabili
			{8, R.drawable.vehicle_icon_tanktruck },    // Autocisterna
			{9, R.drawable.vehicle_icon_trailer},       // Rimorchio
			{10, R.drawable.vehicle_icon_farmtractor},  // Trattore Agricolo
			{11, R.drawable.vehicle_icon_excavator},    // Escavatore
			{12, R.drawable.vehicle_icon_compactor},    // Compattatore
			{13, R.drawable.vehicle_icon_roadsweeper},  // Spazzatrice
			{14, R.drawable.vehicle_icon_crane},        // Gru
			{19, R.drawable.vehicle_icon_autogru},      // Autogru
			{25, R.drawable.vehicle_icon_crusher},      // Frantoio
			{26, R.drawable.vehicle_icon_pala},         // Pala gommata
			{27, R.drawable.vehicle_icon_carrello},     // Carrello elevatore
			{28, R.drawable.vehicle_icon_minicrane},    // Mini gru
			{29, R.drawable.vehicle_icon_asphaltpaver}, // Vibrofinitrice
			{30, R.drawable.vehicle_icon_tipper},       // Autocarro ribaltabile
			{32, R.drawable.vehicle_icon_dumper },      // Dumper
			{33, R.drawable.vehicle_icon_asphalter},    // Asfaltatrice
			{34, R.drawable.vehicle_icon_betoniera},    // Betoniera
			{35, R.drawable.vehicle_icon_platform},     // Piattaforma aerea
			{36, R.drawable.vehicle_icon_rollonrolloff},// Roll on - Roll off
			{37, R.drawable.vehicle_icon_telescopico},  // Telescopico
			{39, R.drawable.vehicle_icon_charger},      // Pulistrade
			{40, R.drawable.vehicle_icon_package},      // Carriballe
			{46, R.drawable.vehicle_icon_construction}, // Automezzo edile
			{50, R.drawable.vehicle_icon_personaltracker},   // Tracciatore personale
			{51, R.drawable.vehicle_icon_towing},       // Carrozzeria
			{58, R.drawable.vehicle_icon_icetruck},     // Autocarro con cella frigorifera
			{59, R.drawable.vehicle_icon_bus}           // Autobus
	};

	/**
	 * Extra or action key compared by its exact value.
	 */
	String openUnreadNotifications = "openUnreadNotifications";

	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException. contains compares strings with equals, which is
	 * case-sensitive; that is why both V and v are listed, and why an event code arriving as an
	 * int must first be turned into its decimal string, for example 20 into "20", before the
	 * check.
	 */
	List<String> mListEventPTO = Arrays.asList("20", "21", "V","v", "30", "31", "40", "41", "1000", "1001");

	/**
	 * Key for the case where the app is running as the wrong flavour; it is looked up by its exact
	 * value.
	 */
	String WRONG_FLAVOR_APP_FOR_FLEET2TRACK = "wrong_flavor_app_for_fleet2track";

	/**
	 * Companion key for the other flavour; it must stay distinct from the one above so the two
	 * cases can be told apart.
	 */
	String WRONG_FLAVOR_APP_FOR_CARSHARING = "wrong_flavor_app_for_carsharing";

}
