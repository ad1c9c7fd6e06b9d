/*
 * Groups the SDK's colours by role and its two text styles into plain holder classes, and fixes
 * one instance of each in the IntercomTheme object. The IntercomTheme composable only runs its
 * content, providing no composition local, so components read colours and styles straight from the
 * object.
 */
package io.intercom.android.sdk.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

class IntercomColors(
    val container: ContainerColors,
    val border: BorderColors,
    val text: TextColors,
    val icon: IconColors,
    val syntax: SyntaxColors,
)

class ContainerColors(val codeBlock: Color)

class BorderColors(val neutral: Color)

class TextColors(val default: Color, val muted: Color)

class IconColors(val muted: Color)

/**
 * Colours of the token kinds in highlighted code.
 */
class SyntaxColors(
    val keyword: Color,
    val string: Color,
    val comment: Color,
    val number: Color,
    val title: Color,
)

class IntercomTypography(
    val type04: TextStyle,
    val type05: TextStyle,
)

/**
 * The SDK's colours and text styles: dark text on a light grey code block.
 */
object IntercomTheme {
    /**
     * There is one fixed palette with no dark variant, so the system's dark mode leaves these
     * colours unchanged. The muted text and muted icon colours share one value.
     */
    val colors = IntercomColors(
        container = ContainerColors(codeBlock = Color(0xFFF6F8FA)),
        border = BorderColors(neutral = Color(0xFFD0D7DE)),
        text = TextColors(default = Color(0xFF1F2328), muted = Color(0xFF656D76)),
        icon = IconColors(muted = Color(0xFF656D76)),
        syntax = SyntaxColors(
            keyword = Color(0xFFCF222E),
            string = Color(0xFF0A3069),
            comment = Color(0xFF6E7781),
            number = Color(0xFF0550AE),
            title = Color(0xFF8250DF),
        ),
    )
    /**
     * type04 is the larger style, 14 sp on 20 sp lines, and type05 is 12 sp on 16 sp lines.
     */
    val typography = IntercomTypography(
        type04 = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        type05 = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    )
}

@Composable
fun IntercomTheme(content: @Composable () -> Unit) {
    // Wraps nothing, so the content sees exactly what it would without this call.
    content()
}
