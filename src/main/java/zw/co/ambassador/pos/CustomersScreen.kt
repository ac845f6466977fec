/*
 * Lists the shop's customers under a count header, showing each one's name and mobile number, and
 * passes a tapped customer to onCustomerClick.
 */
package zw.co.ambassador.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zw.co.ambassador.pos.data.LocalCustomer

/** The shop's customers; a row opens the editor on that customer. */
@Composable
fun CustomersScreen(state: PosUiState, actions: PosActions, onCustomerClick: (LocalCustomer) -> Unit) {
    // The bottom content padding keeps the last row clear of whatever sits over the bottom of the
    // screen.
    LazyColumn(Modifier.testTagged(TestTags.CUSTOMER_LIST).fillMaxSize(), contentPadding = PaddingValues(bottom = AmbassadorDimensions.listBottomInset)) {
        // The header is the first lazy item and counts the same list that the rows display.
        item { ListItem(headlineContent = { Text(Presentation.customersRegisteredLabel(state.customers.size)) }) }
        // Rows are keyed by customer id, so ids must be unique within state.customers or
        // LazyColumn throws. The key also keeps a row's state with its customer when the list
        // changes order.
        items(state.customers, key = { it.id }) { customer ->
            ListItem(
                headlineContent = { Text(customer.name) },
                supportingContent = { Text(customer.mobileNumber) },
                modifier = Modifier.clickable { onCustomerClick(customer) },
            )
        }
    }
}
