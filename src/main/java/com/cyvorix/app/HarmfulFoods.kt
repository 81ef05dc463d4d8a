/*
 * Holds a fixed catalogue of foods to avoid, built inside a Kotlin object so every reader shares
 * one single instance. Each entry is a HarmfulFood whose first argument is the food's name and
 * whose second is the reason text. Both are passed by position, so swapping the two strings would
 * still compile and would silently mix up the fields.
 */
package com.cyvorix.app

/**
 * The avoid list: each food with a short, factual reason it is best avoided.
 */
object HarmfulFoods {
    /**
     * Twelve entries in a read-only List from listOf, kept in the order written here; callers
     * cannot add or remove items through this type. The list is built on first access to
     * HarmfulFoods and reused after that. Because HarmfulFood is a data class, two entries with
     * identical strings would compare equal.
     */
    val LIST = listOf(
        HarmfulFood(
            "Cola and fizzy soft drinks",
            "One can holds about 9–10 teaspoons of sugar with zero nutrition. Liquid sugar does not fill you — it goes straight to fat and raises diabetes risk."
        ),
        HarmfulFood(
            "Energy drinks",
            "Sugar plus heavy caffeine: they push blood pressure and the heart rate up and disturb sleep."
        ),
        HarmfulFood(
            "Boxed fruit juices",
            "Mostly sugar water with the fibre removed. A glass can carry as much sugar as a cola. Eat the fruit instead."
        ),
        HarmfulFood(
            "Deep-fried fast food",
            "Fries, fried chicken, burgers: oil-soaked, salt-heavy, and built to make you eat more than you planned."
        ),
        HarmfulFood(
            "Sweets and mithai",
            "Concentrated sugar and ghee. Fine on a rare occasion — as a daily habit they are a straight road to weight gain and diabetes."
        ),
        HarmfulFood(
            "Cakes, pastries and biscuits",
            "White flour, sugar and industrial fats together. Two biscuits can carry the calories of a small meal with none of the goodness."
        ),
        HarmfulFood(
            "Ice cream",
            "Sugar and cream in one cup. A daily habit quietly adds hundreds of calories a week."
        ),
        HarmfulFood(
            "Processed meats (sausages, nuggets, frozen kebabs)",
            "High salt, preservatives and poor-quality fat; linked to heart disease and bowel cancer with regular use."
        ),
        HarmfulFood(
            "White bread and refined flour (maida) products",
            "The fibre is stripped out, so they digest like sugar and leave you hungry again within the hour."
        ),
        HarmfulFood(
            "Mayonnaise and creamy sauces",
            "Almost pure fat — one tablespoon is about 90–100 calories hiding on top of otherwise fine food."
        ),
        HarmfulFood(
            "Chips and packaged snacks",
            "Salt, oil and flavourings designed so the packet finishes itself. The calories of a meal, the satisfaction of nothing."
        ),
        HarmfulFood(
            "Alcohol",
            "Empty calories, and it weakens the willpower that guards the plate. It also disturbs sleep and the liver."
        ),
    )
}
