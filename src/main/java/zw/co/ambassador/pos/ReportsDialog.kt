/*
 * Lets the user pick a preset range or type a date span, then shows whatever report state holds.
 * Range chips send loadSalesSummary a copy of the current selection with the dates cleared. The
 * date fields go raw to loadFullBusinessPicture. Both answers come back through state.report,
 * which drives the figures, the sales list, paging and exports.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.math.BigDecimal
import zw.co.ambassador.pos.domain.ReportRange

/** The business's figures for a period: the dashboard, the sales rows and exports to share. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportsDialog(state: PosUiState, actions: PosActions, onDismiss: () -> Unit) {
    var from by rememberSaveable { mutableStateOf("") }
    var to by rememberSaveable { mutableStateOf("") }
    ShellDialog("Reports", onDismiss) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
            // CUSTOM gets no chip, so the date fields are the only way to ask for an arbitrary
            // span. The selected chip follows state.reportSelection, so it moves only after the
            // model updates.
            for (range in ReportRange.entries - ReportRange.CUSTOM) {
                AmbassadorChip(range.name.spoken(), state.reportSelection.range == range, { actions.loadSalesSummary(state.reportSelection.copy(range = range, from = null, to = null)) })
            }
        }
        // The full picture takes dates as yyyy-mm-dd; the to date is not included.
        AmbassadorTextField(from, { from = it }, "From", placeholder = "2026-01-01")
        AmbassadorTextField(to, { to = it }, "To", placeholder = "2026-02-01")
        // Both dates are sent as typed, unparsed and possibly blank.
        AmbassadorSecondaryButton("Full picture", { actions.loadFullBusinessPicture(from, to) })
        // With no report yet, the lambda returns here and only the controls show.
        val report = state.report ?: return@ShellDialog
        HorizontalDivider()
        val dashboard = report.dashboard
        // There is one total per currency, joined with commas. An empty list shows zero in the
        // default currency format.
        Text(dashboard.salesAmount.joinToString { Money.display(it.amount, it.currency) }.ifEmpty { Money.display(BigDecimal.ZERO) }, style = AmbassadorMoneyStyle)
        // The attention count is narrowed with toInt() for the summary text.
        Text("${dashboard.transactionCount} sales · ${Presentation.stockAttentionSummary(dashboard.stockAttentionCount.toInt())} · ${dashboard.openCashierShiftCount} shifts open")
        if (!report.online) Text("Saved figures from ${Presentation.validUntil(report.updatedAt)}", style = MaterialTheme.typography.labelMedium)
        // take(16) keeps the date, hours and minutes of a yyyy-MM-ddTHH:mm timestamp, and T
        // becomes a space.
        for (sale in report.sales) Text("${sale.occurredAt.take(16).replace('T', ' ')} ${sale.shopName} ${Money.display(sale.total, sale.currency)}")
        // A non-null cursor means more sales can be fetched. The button asks the model for the
        // next page.
        if (report.salesCursor != null) AmbassadorSecondaryButton("More sales", actions.loadMoreSalesRecords)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AmbassadorSpacing.xs)) {
            // The export kind is passed as a plain string, sales or variance.
            AmbassadorSecondaryButton("Export sales", { actions.createReportExport("sales") })
            AmbassadorSecondaryButton("Export cash variance", { actions.createReportExport("variance") })
        }
    }
}
