/*
 * Shows and edits one of two shared planning policies, picked by area: numeric booking settings
 * when area is "booking", otherwise two switches for the technician app. A LaunchedEffect loads
 * the permissions and the policy into original and copies its values into the editable maps
 * numbers and switches. The changed flag compares those maps with original and decides whether
 * leaving asks for confirmation and whether Opslaan is enabled. Saving goes through a confirmation
 * dialog that sends the maps to the server, then overwrites both the maps and original with the
 * server's reply before calling onClose.
 */
package nl.melvinor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun SharedSettingsScreen(token:String,area:String,onBack:()->Unit,onClose:()->Unit=onBack){
    // Any area other than "booking" falls through to the general planning policy and its switches.
    val booking=area=="booking"
    val path=if(booking)"/api/v1/planning/booking-policy" else "/api/v1/planning/policy"
    // Keyed on area, so switching area starts from an empty policy and empty edit maps, while
    // canManage and the dialog flags keep their values.
    var original by remember(area){mutableStateOf<JSONObject?>(null)}
    val numbers=remember(area){mutableStateMapOf<String,String>()}
    val switches=remember(area){mutableStateMapOf<String,Boolean>()}
    var canManage by remember{mutableStateOf(false)}
    var error by remember{mutableStateOf<String?>(null)}
    var reload by remember{mutableIntStateOf(0)}
    var saving by remember{mutableStateOf(false)}
    var confirm by remember{mutableStateOf(false)}
    var discard by remember{mutableStateOf(false)}
    val scope=rememberCoroutineScope()
    val toggles=listOf(
        Triple("auto_preload_next","Volgende klus openen","Na een oplevering direct de volgende klus openen. Uitschakelen brengt de monteur terug naar de dagroute."),
        Triple("require_vehicle_assignment","Voertuig verplicht","De routecontrole meldt een ontbrekend voertuig als blokkade wanneer deze instelling aan staat.")
    )
    // True when the edited values differ from the loaded policy
    val changed=original?.let{policy->
        if(booking) bookingSettings.any{numbers[it.key]!=policy.optString(it.key)}
        else toggles.any{switches[it.first]!=policy.optBoolean(it.first)}
    }?:false
    // Runs again whenever token, area or reload changes, so incrementing reload is how the retry
    // button reloads. Clearing original first brings back the spinner and hides the form while
    // loading.
    LaunchedEffect(token,area,reload){
        error=null
        original=null
        try{
            val loaded=withContext(Dispatchers.IO){loadSettingsPair(token,path)}
            val permissions=loaded.first.optJSONArray("permissions")
            // Editing is allowed only if the permissions array contains "planning.manage". For
            // example, ["planning.view","planning.manage"] gives true, and a missing array gives
            // false.
            canManage=permissions!=null && (0 until permissions.length()).any{permissions.optString(it)=="planning.manage"}
            original=loaded.second
            bookingSettings.forEach{numbers[it.key]=loaded.second.optString(it.key)}
            toggles.forEach{switches[it.first]=loaded.second.optBoolean(it.first)}
        }catch(exception:CancellationException){throw exception}
        catch(_:Exception){error="Instellingen konden niet worden geladen. Probeer opnieuw."}
    }
    // Back is ignored while a save is running. With unsaved edits it opens the discard dialog
    // instead of leaving.
    val requestBack={ if(!saving){if(changed)discard=true else onBack()}}
    BackHandler(onBack=requestBack)
    if(discard) AlertDialog(
        onDismissRequest={discard=false},
        title={Text("Wijzigingen verwijderen?")},
        text={Text("U hebt wijzigingen die nog niet zijn opgeslagen. Deze gaan verloren als u deze pagina verlaat.")},
        confirmButton={TextButton(onClick={discard=false;onBack()}){Text("Verwijderen")}},
        dismissButton={TextButton(onClick={discard=false}){Text("Blijven")}}
    )
    // The dialog cannot be dismissed while saving, so a running request cannot lose its dialog.
    if(confirm) AlertDialog(
        onDismissRequest={ if(!saving) confirm=false },
        title={Text("Wijzigingen opslaan?")},
        text={ Column {
            Text(if(booking)"Dit geldt voor nieuwe tijdvakvoorstellen. Bestaande afspraken worden niet verplaatst. De online/offline-knop wordt apart opgeslagen." else "Dit geldt voor alle monteurs. De volgende synchronisatie haalt de instelling voor het openen van de volgende klus op. De voertuigvoorwaarde geldt bij de routecontrole.")
            // Lists only the fields that differ from the loaded policy: booking fields as old →
            // new, and switches by their new state.
            if(booking) bookingSettings.filter{numbers[it.key]!=original!!.optString(it.key)}.forEach{Text("${it.label}: ${original!!.optString(it.key)} → ${numbers[it.key]}")}
            else toggles.filter{switches[it.first]!=original!!.optBoolean(it.first)}.forEach{Text("${it.second}: ${if(switches[it.first]==true)"Aan" else "Uit"}")}
        } },
        confirmButton={ Button(onClick={
            scope.launch{
                // saving disables every input, both back paths and both dialog buttons until the
                // finally block resets it.
                saving=true
                error=null
                try{
                    val updated=withContext(Dispatchers.IO){
                        // Booking values go as the raw edited strings, together with original.
                        if(booking) putBookingSettings(token,numbers,original)
                        else putSettings(token,switches,original!!)
                    }
                    // The form is rebuilt from the server's reply rather than from the local
                    // edits, and original is set to that same reply, so changed becomes false
                    // before onClose runs.
                    bookingSettings.forEach{numbers[it.key]=updated.optString(it.key)}
                    toggles.forEach{switches[it.first]=updated.optBoolean(it.first)}
                    original=updated
                    confirm=false
                    onClose()
                }catch(exception:CancellationException){throw exception}
                catch(_:Exception){error="Deze instelling is al gewijzigd of kon niet worden opgeslagen. Controleer de actuele waarden."}
                finally{saving=false}
            }
        },enabled=!saving){Text(if(saving)"Opslaan..." else "Opslaan")}},
        dismissButton={TextButton(onClick={confirm=false},enabled=!saving){Text("Annuleren")}}
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
        TextButton(onClick=requestBack,enabled=!saving){Text("Terug naar monteurmenu")}
        Text(if(booking)"Online agenda beheren" else "Monteurapp instellen",style=MaterialTheme.typography.headlineSmall,fontWeight=FontWeight.Bold)
        // The error text also appears after a failed save, and then the form stays visible because
        // original is still set. Opnieuw laden then discards the edits by reloading.
        if(error!=null){Text(error!!);OutlinedButton(onClick={reload++},enabled=!saving){Text("Opnieuw laden")}}
        // The spinner shows only while a load is pending and no error is known.
        if(original==null && error==null) CircularProgressIndicator()
        original?.let{
            if(!canManage) Text("Je kunt deze instellingen bekijken. Aanpassen vereist planningsbeheerrechten.")
            if(booking){
                // The availability card gets its own controls and is saved separately from the
                // fields below, as the confirmation text says.
                BookingAvailabilityCard(token,canManage,saving)
                Text("Instellingen voor nieuwe voorstellen. Klanten krijgen uitsluitend tijdvakken die passen binnen adres, route en beschikbaarheid.")
                bookingSettings.forEach{setting->
                    val raw=numbers[setting.key].orEmpty()
                    // Each field is flagged in error when validSetting rejects its current text.
                    // Invalid text is still kept in numbers so that the user can correct it.
                    OutlinedTextField(
                        value=numbers[setting.key].orEmpty(),
                        onValueChange={numbers[setting.key]=it},
                        modifier=Modifier.fillMaxWidth(),
                        enabled=canManage && !saving,
                        label={Text(setting.label)},
                        supportingText={Text("${setting.description} Bereik: ${setting.min}–${setting.max}.")},
                        isError=!validSetting(setting,raw),
                        keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number),
                        singleLine=true
                    )
                }
            } else toggles.forEach{(key,title,description)->
                OutlinedCard(modifier=Modifier.fillMaxWidth()){Column(modifier=Modifier.padding(12.dp)){
                    // A key missing from switches shows as off, because only an exact true counts
                    // as checked.
                    Row(verticalAlignment=Alignment.Top){Text(title,modifier=Modifier.weight(1f),fontWeight=FontWeight.Bold);Switch(checked=switches[key]==true,onCheckedChange={switches[key]=it},enabled=canManage && !saving)}
                    Text(description)
                }}
            }
            // For booking, save also requires every field to pass validSetting. For switches, any
            // difference from the loaded policy is enough. For example, editing a field from "30"
            // to "45" enables it, and editing it back to "30" disables it again.
            if(canManage)Button(onClick={confirm=true},modifier=Modifier.fillMaxWidth(),enabled=changed && !saving &&(!booking || bookingSettings.all{validSetting(it,numbers[it.key].orEmpty())})){Text("Opslaan")}
        }
    }
}
