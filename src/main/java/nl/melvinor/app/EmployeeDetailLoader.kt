/*
 * Gathers an employee detail screen's data: the caller's permission strings, the worker's row from
 * the employee list, and a JSON object of extra responses chosen by the tab index and those
 * permissions. Each request runs in turn, and the three results return as a Triple.
 */
package nl.melvinor.app

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun loadEmployeeDetails(token: String, employeePath: String, employeeId: String, tab: MutableIntState): Triple<JSONObject, Set<String>, JSONObject> {
    val permissionArray = ApiClient.me(token).optJSONArray("permissions")
    // A missing permissions array yields an empty set, so no optional fetch below runs.
    val permissions = (0 until (permissionArray?.length() ?: 0)).map { permissionArray!!.optString(it) }.toSet()
    // Throws when no row's id equals employeeId.
    val worker = ApiClient.request("/api/v1/console/module/employees", token = token).optJSONArray("items").rows().firstOrNull { it.optString("id")==employeeId } ?: throw IllegalStateException("Monteur niet beschikbaar")
    val related = JSONObject()
    fun get(key:String,path:String)=related.put(key,ApiClient.request(path,token=token))
    // Only fetch what the selected tab needs and the user is allowed to read.
    if("planning.read" in permissions){
        if(tab.intValue==1)get("workweek","$employeePath/workweek")
        if(tab.intValue==0 || tab.intValue==2)get("availability","/api/v1/console/availability?limit=500")
        if(tab.intValue==0 || tab.intValue>=3)get("incidents","/api/v1/planning/incidents?status_filter=all&limit=300")
        if(tab.intValue==0)get("live","/api/v1/console/live-locations")
    }
    if(tab.intValue==0 && "inventory.read" in permissions && "employees.read" in permissions)get("workProfile","/api/v1/resources/employee/${Uri.encode(employeeId)}/work-profile")
    // Example: tab 4 with planning.read and inventory.read fills incidents, vehicles,
    // vehicleAssignment and inventory.
    if((tab.intValue==3 || tab.intValue==4) && "inventory.read" in permissions){
        get("vehicles","/api/v1/vehicles")
        get("vehicleAssignment","$employeePath/vehicle")
        if(tab.intValue==4)get("inventory","/api/v1/console/module/inventory")
    }
    return Triple(worker,permissions,related)
}
