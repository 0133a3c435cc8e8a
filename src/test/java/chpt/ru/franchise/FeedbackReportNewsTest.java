/*
 * Robolectric tests of the feedback form, the reconciliation report and the hot-news slider, run
 * against the in-process franchise server. Each test first calls Host.server() to get fresh server
 * data, then mostly Host.authorized to register a phone and wait for the day's orders. Each screen
 * opened by an intent is built by hand from the intent MainActivity started. The checks cover view
 * visibility, toasts, what the server stored, and the HTML loaded into the report's WebView.
 */
package chpt.ru.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.daimajia.slider.library.SliderLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import franchise.FranchiseServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReportNewsTest {

    private static FeedBack openFeedback(MainActivity main) {
        // The menu click only records the started intent; the FeedBack activity has to be built
        // from it, and idle runs what its setup posted.
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        FeedBack screen = Robolectric.buildActivity(FeedBack.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
        return screen;
    }

    private static void check(FeedBack screen, int id) {
        ((RadioGroup) screen.findViewById(id).getParent()).check(id);
        Host.idle();
    }

    @Test
    public void feedbackOnABadDeliveryIsStoredByTheServer() {
        FranchiseServer server = Host.server();
        MainActivity main = Host.authorized(Host.PHONE);
        FeedBack screen = openFeedback(main);
        // Position 0 chooses no order (the second test gets error_order_select with it), so
        // selecting 1 picks main.orders.get(0), whose CODDOC the server must receive.
        assertEquals(2, screen.spinner.getAdapter().getCount());
        screen.spinner.setSelection(1);
        Host.idle();

        check(screen, R.id.rbGroupGlobalBad);
        assertEquals(View.VISIBLE, screen.badReply.getVisibility());
        // With a bad mark, send stays hidden until a category and then a reason are chosen.
        assertEquals(View.GONE, screen.btnSend.getVisibility());
        check(screen, R.id.overAllCommun);
        assertEquals(View.VISIBLE, screen.linReason.getVisibility());
        // The communication category shows no fourth reason, and its second reason carries the
        // g2reason2 text.
        assertEquals(View.GONE, screen.reason4.getVisibility());
        assertEquals(Host.string(R.string.g2reason2), screen.reason2.getText().toString());
        check(screen, R.id.radioReason2);
        assertEquals(View.VISIBLE, screen.btnSend.getVisibility());
        screen.reasonComment.setText("Не дозвонились");
        screen.btnSend.performClick();

        Host.waitForToast(Host.string(R.string.feedback_ok));
        assertTrue(screen.isFinishing());
        Map<String, String> sent = server.feedback.get(0);
        assertEquals(main.orders.get(0).CODDOC, sent.get("coddoc"));
        // The bad mark, the communication category and the second reason each arrive as "2",
        // alongside the typed comment.
        assertEquals("2", sent.get("kach"));
        assertEquals("2", sent.get("dep"));
        assertEquals("2", sent.get("reason"));
        assertEquals("Не дозвонились", sent.get("comment"));
    }

    @Test
    public void feedbackFormShowsCategoriesAndReasonsAsMarked() {
        Host.server();
        FeedBack screen = openFeedback(Host.authorized(Host.PHONE));
        check(screen, R.id.rbGroupGlobalBad);
        check(screen, R.id.overAllQuality);
        check(screen, R.id.radioReason4);
        check(screen, R.id.overAllLogist);
        // After reason 4 is picked under quality, switching to logistics shows reason 4 with
        // g1reason4 text and hides send again, so a new reason must be picked.
        assertEquals(View.VISIBLE, screen.reason4.getVisibility());
        assertEquals(Host.string(R.string.g1reason4), screen.reason4.getText().toString());
        assertEquals(View.GONE, screen.btnSend.getVisibility());

        check(screen, R.id.rbGroupGlobalGood);
        assertEquals(View.GONE, screen.badReply.getVisibility());
        // A good mark needs no reasons: send shows at once and Kach becomes 1.
        assertEquals(View.VISIBLE, screen.btnSend.getVisibility());
        assertEquals(1, screen.Kach);
        screen.btnSend.performClick();
        assertEquals(Host.string(R.string.error_order_select), ShadowToast.getTextOfLatestToast());

        // A refusal from the server is shown and the screen stays.
        screen.spinner.setSelection(1);
        Host.idle();
        // Unregisters this device on the server directly, so the next send is refused and the
        // server's message is shown.
        Host.call("CANCEL_REGISTER", Host.PHONE);
        screen.btnSend.performClick();
        Host.waitForToast("Устройство не авторизовано");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void feedbackNeedsOrdersListed() {
        Host.server();
        MainActivity main = Host.authorized(Host.PHONE);
        main.findViewById(R.id.NextDate).performClick();
        // Stepping to the next date leaves an empty list (tvHideList shown), so the feedback menu
        // item reports no_orders.
        Host.waitFor(() -> main.tvHideList.isShown());
        main.navView.getMenu().performIdentifierAction(R.id.send_feedback, 0);
        assertEquals(Host.string(R.string.no_orders), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconciliationReportOfTheChosenRangeShowsInTheWebView() {
        Host.server();
        MainActivity main = Host.authorized(Host.PHONE);
        main.navView.getMenu().performIdentifierAction(R.id.view_recons, 0);
        DateRangeSelect range = Robolectric.buildActivity(DateRangeSelect.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(Host.day(0), range.tvEndDate.getText().toString());
        // The range defaults to the first of the current month up to today: the regex swaps the
        // leading day digits, so dd.MM.yyyy becomes 01.MM.yyyy.
        assertEquals(Host.day(0).replaceFirst("^\\d\\d", "01"), range.tvBegDate.getText().toString());

        range.findViewById(R.id.CalendarBeg).performClick();
        Host.pickDate(-10);
        assertEquals(Host.day(-10), range.tvBegDate.getText().toString());
        range.findViewById(R.id.button_show).performClick();
        Intent shown = shadowOf(range).getNextStartedActivity();
        // The chosen begin date travels to the report as the "data1" extra.
        assertEquals(Host.day(-10), shown.getStringExtra("data1"));

        Report_Activity report = Robolectric.buildActivity(Report_Activity.class, shown).setup().get();
        // The report comes back from the server on another thread, so the test polls until the
        // WebView has been handed its HTML.
        Host.waitFor(() -> shadowOf(report.ww).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(report.ww).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Акт сверки: ИП Петров Алексей Иванович"));
        assertTrue(html, html.contains("Накладная № 100001") && html.contains("Накладная № 100002"));
        // The range's total, 4300.00, appears in a header cell of the report.
        assertTrue(html, html.contains("<th>4300.00</th>"));
    }

    @Test
    public void reconciliationNeedsTheRight() {
        Host.server();
        // This client has no rights, so the reconciliation item is refused with a toast instead of
        // opening the range screen.
        MainActivity main = Host.authorized(Host.PHONE_NO_RIGHTS);
        main.navView.getMenu().performIdentifierAction(R.id.view_recons, 0);
        assertEquals(Host.string(R.string.error_debt_unallowed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotNewsShowsFiveSlidesFullScreenAndItsButtonCloses() {
        Host.server();
        MainActivity main = Host.launch();
        main.navView.getMenu().performIdentifierAction(R.id.action_hotnews, 0);
        HotNewsActivity news = Robolectric.buildActivity(HotNewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        SliderLayout slider = news.findViewById(R.id.slider);
        java.util.Set<String> slides = new java.util.HashSet<>();
        // After five steps, five distinct descriptions plus a return to position 0 prove the
        // slider cycles through exactly five slides.
        for (int i = 0; i < 5; i++) {
            slides.add(slider.getCurrentSlider().getDescription());
            slider.moveNextPosition(false);
        }
        assertEquals(5, slides.size());
        assertEquals(0, slider.getCurrentPosition());
        // Checks that the activity's window asks for a translucent navigation bar.
        assertTrue((news.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
        news.findViewById(R.id.fab).performClick();
        assertTrue(news.isFinishing());
    }
}
