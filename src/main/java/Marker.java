/**
 * TextLayout makes one per character and keeps none.
 */
final class Marker
{
}
