@file:OptIn(ExperimentalFoundationApi::class)

package app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.Paragraph
import androidx.compose.ui.text.TextLayoutInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.EditProcessor
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import kotlin.math.ceil
import kotlinx.coroutines.flow.FlowCollector

// Text field pieces (Compose ui-text / foundation) used by TaskCoroutine stages 1 and 2.

/** Brings a rect of the field into view (BringIntoViewRequester, opted in here once). */
class IntoViewRequester(private val requester: BringIntoViewRequester) {
    suspend fun bringIntoView(rect: Rect) = requester.bringIntoView(rect)
}

/** What a text field measures its text with. */
class TextFieldDelegate(val style: TextStyle, val density: Density, val fontResolver: FontFamily.Resolver)

/** The text field's state: its measuring delegate and the open input session, if any. */
class TextFieldStateHolder(val delegate: TextFieldDelegate) {
    @Volatile
    var inputSession: TextInputSession? = null

    /**
     * Opens an input session while focused reads true and closes it when it turns false or the
     * caller's scope ends (TaskCoroutine stage 1).
     */
    suspend fun watchInput(focused: State<Boolean>, service: TextInputService, ime: ImeOptions, manager: InputFieldManager) {
        TaskCoroutine(1, this, focused, service, ime, manager).invoke(null)
    }
}

/** The field's current value and where the keyboard's edits and actions go. */
class InputFieldManager(
    val value: () -> TextFieldValue,
    val onValueChange: (TextFieldValue) -> Unit,
    val onImeAction: (ImeAction) -> Unit,
)

/** The last layout of the field's text. */
class LayoutResultHolder(var layout: TextLayoutResult)

val TextLayoutResult.input: TextLayoutInput get() = layoutInput

fun TextLayoutResult.cursorRect(offset: Int): Rect = getCursorRect(offset)

/** Reads a snapshot state for snapshotFlow. */
class StateReader(private val state: State<*>, @Suppress("UNUSED_PARAMETER") kind: Int) : () -> Any? {
    override fun invoke(): Any? = state.value
}

/** Starts the input session on true and ends it on false. */
class InputSessionCollector(
    private val holder: TextFieldStateHolder,
    private val service: TextInputService,
    private val ime: ImeOptions,
    private val manager: InputFieldManager,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value == true) {
            InputSessions.close(holder)
            // The keyboard sends edit commands; the processor applies them to the current value.
            val processor = EditProcessor()
            val value = manager.value()
            val session = service.startInput(value, ime, { commands -> manager.onValueChange(processor.apply(commands)) }, manager.onImeAction)
            processor.reset(value, session)
            holder.inputSession = session
        } else {
            InputSessions.close(holder)
        }
    }
}

object InputSessions {
    fun close(holder: TextFieldStateHolder) {
        holder.inputSession?.dispose()
        holder.inputSession = null
    }
}

object SelectionRange {
    fun max(range: TextRange): Int = range.max
}

object TextMeasure {
    /** Size of one default line of text, packed as width in the high and height in the low 32 bits. */
    fun defaultSize(style: TextStyle, density: Density, fontResolver: FontFamily.Resolver): Long {
        val paragraph = Paragraph(
            text = "H", style = style, constraints = Constraints(), density = density,
            fontFamilyResolver = fontResolver,
        )
        val width = ceil(paragraph.minIntrinsicWidth).toLong()
        val height = ceil(paragraph.height).toLong()
        return (width shl 32) or (height and 0xffffffffL)
    }
}
