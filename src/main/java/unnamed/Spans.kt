package unnamed

/** How a span entry is spoken or shown: ordinal 0 spells the text out, 1 sets its locale. */
enum class SpanType {
    /**
     * Constants are read by ordinal, so reordering them changes what existing entries mean; add
     * new ones last.
     */
    SPELL_OUT,
    LOCALE,
}

/** A span over the characters from start to end. */
open class SpanEntry(
    @JvmField val start: Int,
    @JvmField val end: Int,
    @JvmField val type: SpanType,
)

/** A span whose text is in the language of languageTag. */
class LanguageSpanEntry(
    start: Int,
    end: Int,
    @JvmField val languageTag: String,
) : SpanEntry(start, end, SpanType.LOCALE)

/** Loads the engine's native library; mode 6 holds two of them. */
class LibraryLoader
