/*
 * Checks the app's resources mostly without starting screens. Each LAYOUTS row is inflated with a
 * themed inflater; every id named in the row must be found in it, and any RecyclerView found must
 * already have a layout manager. The same test then inflates the login action-bar menu and opens
 * three sound assets, and a second test starts PostSearchActivity to see that its window floats.
 * Resource names are resolved at run time through getIdentifier, so a renamed layout or id shows
 * up here as a test failure rather than as a compile error.
 */
package com.lorvinex.homa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout inflates in the app theme and holds the views its class looks up. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    // layout name, then the ids the code looks up in it
    private static final String[] LAYOUTS = {
        "action_new_job lblNewItemCount",
        "activity_change_password txtCurrentPassword txtNewPassword txtConfirmPassword btnSave",
        "activity_erja spnReferTo spnNetworkType spnErjaReason lytErjaSubscriberInfo "
            + "txtSubscriptionCode txtSubscriberFileNo txtSubscriberRamz btnFetchSubInfo txtSerialNo_Contor "
            + "txtSerialNo_Polomb txtSerialNo_Polomb_New txtComment imgLoading btnSave",
        "activity_erja_waitfordc lblArea spnMPPost spnMPFeeder spnLPPost spnLPFeeder txtComment "
            + "btnSave",
        "activity_homa drawer_layout toolbar homa_page nav_view",
        "activity_key txtSearchKey spnKeys lblKeyInfo spnMPCloserType rgKeyState rbIsOpen rbIsClose "
            + "lytStateTime rgKeyStateTime rbIsStartKeyState rbIsFinalKeyState btnSave",
        "activity_login login_progress login_form lblVersionName lblGISVersion spnUsername password "
            + "tilExtension tilAgentNo tilAgentPass btnLogin",
        "activity_mp_multistep rgMultiStepType rbIsConnect rbIsNotConnect rbIsManovr txtConnectDate "
            + "txtConnectTime lytConnectInfo txtCurrentValueConnect txtOffTransCount txtOnTransCount "
            + "lytNotConnectInfo spnOCEFRelayAction lytManovrInfo spnMPPost spnMPFeeder txtComment btnSave",
        "activity_multistep_key frame_multistep",
        "activity_operation txtSearchOperation spnOperations lblOperation btnSave",
        "activity_outage_list txtRequestInfo btnSearch rgTamirNotTamir rbTamir rbNotTamir imgLoading "
            + "lblNoRecord lstOutages",
        "activity_part txtSearchPart spnParts lblMasrafi txtMasrafi lblMansoubeh_New_Draft "
            + "txtMansoubeh_New_Draft lblMansoubeh_New_NoDraft txtMansoubeh_New_NoDraft "
            + "lblMansoubeh_Used_Draf txtMansoubeh_Used_Draft lblMansoubeh_Used_NoDraft "
            + "txtMansoubeh_Used_NoDraft txtBarkenar lblZayeaat txtZayeaat txtSerghat lblFactory spnFactory "
            + "lblBuildYear txtBuildYear lblPriceOne txtPriceOne txtComment btnSave",
        "activity_post_search txtLPPostName txtLocalCode txtGISCode btnSearch lstLPPosts",
        "call_card lblUpperTitle lblCallStatus lblCancel trowAnswerCall imgAnswer imgDecline "
            + "trowStartOutgoingCall imgStartOutgoingCall trowEndOutgoingCall imgDeclineAfterStartCall "
            + "trowCallControls imgMute imgSpeaker frame_dialpad",
        "floating_incomming_call_widget root_container lblUpperTitle lblCallStatus lytCallControl "
            + "imgAnswer imgDecline trowEndCall imgEndCall trowMute imgMute trowSpeaker imgSpeaker",
        "fragment_allow_request lblAllowStatus imgAllowSttaus lblAllowInfo btnRequestAllow "
            + "chkIsManualAllow lytManualAllow lblManualAllowNumber txtManualAllowNumber",
        "fragment_arrive_destination lblRequestNumberValue lblStartDateValue lblStartTimeValue "
            + "lblGpsXValue lblGpsYValue lytOutageTypes spnOutageType spnDisconnectGroup "
            + "spnDisconnectGroupSet rgMPOutageType rbAllFeeder rbPartialFeeder lblEstimatedConnectDT "
            + "txtEstimatedConnectDT txtComments ibtnVoice ibtnPlayStopVoice imgCameraPic vdoCameraVideo "
            + "btnArrive",
        "fragment_dialpad btnStartCall btnEndCall",
        "fragment_erja_operations btnAddOperation lstOperations",
        "fragment_erja_request_outage lblReferTo txtDisconnectDate txtDisconnectTime spnNetworkType "
            + "spnErjaReason spnErjaCause lytThreePhaseType txtSubscriptionCode txtFileNo txtSerialNoContor "
            + "txtSerialNoPolomb txtAddress txtComment",
        "fragment_light_request_outage txtDisconnectDate txtDisconnectTime spnDisconnectGroup "
            + "spnDisconnectGroupSet spnDisconnectReason spnDisconnectReasonReason spnMPPost spnMPFeeder "
            + "spnLPPost spnLPFeeder spnLPTrans txtComment",
        "fragment_lprequest_outage MainScroll txtDisconnectDate txtDisconnectTime spnDisconnectGroup "
            + "spnDisconnectGroupSet spnDisconnectReason spnDisconnectReasonReason spnMPPost spnMPFeeder "
            + "txtSearchLPPost btnSelectPost spnLPPost spnLPFeeder spnLPTrans rbIsTotalLPPostDisconnected "
            + "rbIsTotalLPFeederDisconnected rbIsNotDisconnectFeeder rbIsAfterShalter rbIsBranchBox "
            + "rbIsSingleSubscriber rbIsDCOnePhase rbIsDCTwoPhase lblShalterInfo lblBranchboxInfo "
            + "lytShalter spnShalter lytOneTwoPhase spnPhase lytSingleSubInfo rbIsOnePhase rbIsThreePhase "
            + "lytThreePhaseType spnThreePhaseType lytIsNotDisconnectFeeder rbIsAmperageMethod "
            + "rbIsThreeTenMethod lblCurrentValue txtCurrentValue btnAddConnectTime txtConnectPercent "
            + "spnWeather txtComment",
        "fragment_mprequest_keys btnAddKey lstKeys",
        "fragment_mprequest_multistep btnAddNewMultiStep lstMultiSteps",
        "fragment_mprequest_outage MainScroll txtDisconnectDate txtDisconnectTime spnDisconnectGroup "
            + "spnDisconnectGroupSet spnDisconnectReason spnDisconnectReasonReason spnMPPost spnMPFeeder "
            + "rbIsMPFeederDisconnected rbIsTotalLPPostDisconnected rbIsNotDisconnectFeeder txtSearchLPPost "
            + "spnLPPost lytComputeMethod rbPostPeakBar rbReadLoad lytMPLoadValue txtReadLoadValue "
            + "lytIsNotDisconnectFeeder rbIsAmperageMethod rbIsThreeTenMethod txtPreCurrentValue "
            + "txtCurrentValueConnect txtCurrentValue spnMPCloserType spnOCEFRelayAction "
            + "spnRecloserActionId rbDelayAction rbNoDelayAction txtActionDuration txtEventLocation "
            + "spnWeather txtComment",
        "fragment_mprequest_parts rgPartStatus rbIsNotNeedParts rbIsEnterPartsLater "
            + "txtNotNeedPartsReason btnAddPart lstParts",
        "fragment_request lblOutageCaption tabMain pgMain btnSave btnTempDone btnDone btnWaitForDC "
            + "btnErjaContinue",
        "fragment_start_move lblRequestNumberValue lblStartDateValue lblStartTimeValue "
            + "lblSubscriberNameValue lblTelephoneValue btnCallTelephone lblMobileValue btnCallMobile "
            + "spnCallStatus txtComments txtSearchMaster btnSelfMaster spnMaster txtSearchMember1 "
            + "btnSelfMember1 spnMember1 txtSearchMember2 spnMember2 txtSearchMember3 spnMember3 "
            + "txtSearchMember4 spnMember4 chkIsNotMembers btnStartMove",
        "fragment_task_monitoring txtRequestInfo btnSearch rgRecordType rbOutage rbLight "
            + "rgTamirNotTamir rbTamir rbNotTamir lstJobs",
        "fragment_work_undone lblRequestNumberValue lblDateValue lblTimeValue rgUndoneReason "
            + "rbAnotherArea rbNoTajhiz rbErja rbDuplicate rbUndone rbBadVoltageForEkip lytAnotherArea "
            + "spnArea lytNoTajhiz spnUndoneWorkReason lytErja spnReferTo chkIsErjaWithDC spnNetworkType "
            + "spnErjaReason lytErjaSubscriberInfo txtSubscriptionCode txtSubscriberFileNo "
            + "txtSubscriberRamz btnFetchSubInfo txtSerialNo_Contor txtSerialNo_Polomb "
            + "txtSerialNo_Polomb_New lytDuplicate btnSelectDupOutage lblDupOutageInfo lytUndone "
            + "spnUndoneReason txtComment imgLoading btnUndone",
        "inputbox txtInputText",
        "item_job_list card_view viewStatus imgIcon lblInfo lblSpecialInfo btnAcceptJob btnRejectJob "
            + "btnJobStart btnJobArrive btnJobUndone btnJobWork btnMap",
        "item_key_list card_view lblKeyStatus lblKeyInfo btnDelete",
        "item_lppost_search_list card_view lblPostName lblLocalCode lblGISCode lblAddress",
        "item_multistep_list card_view lblStepNumber lblConnectType btnKeys btnDelete lblConnectDate "
            + "lblConnectTime lblCurrentValue lblInfo",
        "item_operation_list card_view lblOperation btnDelete",
        "item_outage_info card_view lblOutageInfo",
        "item_part_list card_view lblPartName lblPartCode btnDelete lblMansubeh lblBarkenar "
            + "lblZayeaat lblSerghat lblFactory lblBuildYear lblPriceOne lblPriceSum lblComment",
        "item_spinner",
        "nav_header_homa lblUsername lblVersionName lblGISVersion",
    };

    /**
     * Failures carry the whole row and the missing id name; for example, a message reading
     * "inputbox txtInputText: txtInputText" means that EditText is absent from its layout.
     */
    @Test
    public void layoutsInflateWithTheirViews() throws Exception {
        // Wrapping the application in AppTheme lets layouts that rely on theme attributes and on
        // Material or AppCompat widgets inflate as they would inside an activity.
        Context lContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // One inflater is reused for every layout, so all rows are inflated under the same theme.
        LayoutInflater lInflater = LayoutInflater.from(lContext);
        // The package name scopes getIdentifier to the app's own resources rather than the
        // framework's.
        String lPackage = lContext.getPackageName();
        for (String lRow : LAYOUTS) {
            // The first word is the layout name and the rest are view ids; "item_spinner" has no
            // ids, so only its inflation is checked.
            String[] lNames = lRow.split(" ");
            // getIdentifier returns 0 for an unknown name, and inflating resource id 0 throws, so
            // a missing layout fails the test at this step.
            int lLayoutId = lContext.getResources().getIdentifier(lNames[0], "layout", lPackage);
            // The FrameLayout parent with attachToRoot false gives the root its layout params
            // without adding it to a view tree.
            View lView = lInflater.inflate(lLayoutId, new FrameLayout(lContext), false);
            // Starts at index 1 to skip the layout name.
            for (int i = 1; i < lNames.length; i++) {
                int lId = lContext.getResources().getIdentifier(lNames[i], "id", lPackage);
                // findViewById searches the inflated root and all its descendants, so ids inside
                // included or nested layouts count.
                View lFound = lView.findViewById(lId);
                assertNotNull(lRow + ": " + lNames[i], lFound);
                // Only RecyclerViews get the extra check; any other view type only has to exist.
                if (lFound instanceof RecyclerView) {
                    // Nothing in this test sets a layout manager, so it must come from the layout
                    // XML; without one a RecyclerView lays out no rows.
                    assertNotNull(lNames[i], ((RecyclerView) lFound).getLayoutManager());
                }
            }
        }

        // The sync code starts and stops the reload icon; the new-job badge lives in an action view.
        MenuBuilder lMenu = new MenuBuilder(lContext);
        // SupportMenuInflater is used because it understands AppCompat's app: menu attributes,
        // including action layouts.
        new SupportMenuInflater(lContext).inflate(R.menu.actionbar_login, lMenu);
        // An AnimatedVectorDrawable or an AnimationDrawable passes this check; a plain static icon
        // does not.
        assertTrue(lMenu.findItem(R.id.action_reload).getIcon() instanceof Animatable);
        // getActionView is non-null only when the menu item declares an action view, so this also
        // checks that declaration.
        assertNotNull(lMenu.findItem(R.id.action_new_job).getActionView().findViewById(R.id.lblNewItemCount));

        // The sounds are played through openFd (left open, as the app does), which needs them stored
        // uncompressed.
        for (String lSound : new String[] {"newjob.mp3", "busy.mp3", "ringbacktone.mp3"}) {
            // openFd throws for an asset stored compressed, so the check fails before getLength
            // when packaging compresses a sound; the file name is the failure message.
            assertTrue(lSound, lContext.getAssets().openFd("sounds/" + lSound).getLength() > 0);
        }
    }

    /**
     * Kept apart from the inflation test because floating depends on the activity's window and
     * theme, which plain inflation does not create.
     */
    @Test
    public void dialogScreenStartsFloating() {
        // Built with no intent, then created, started and resumed through setup.
        PostSearchActivity lActivity = Robolectric.buildActivity(PostSearchActivity.class).setup().get();
        // isFloating is true when the activity's theme makes its window float, so this checks the
        // dialog theme the screen is declared with.
        assertTrue(lActivity.getWindow().isFloating());
        // The LP post list is present in the floating window's content.
        assertNotNull(lActivity.findViewById(R.id.lstLPPosts));
    }
}
