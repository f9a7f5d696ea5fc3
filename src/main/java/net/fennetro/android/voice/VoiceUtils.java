/*
 * Computes the case-insensitive edit distance between two strings and a similarity score scaled to
 * the length of the longer string.
 */
package net.fennetro.android.voice;

public class VoiceUtils
{
    private static int minimum(int a, int b, int c)
    {
        return Math.min(Math.min(a, b), c);
    }

    public static int computeLevenshteinDistance(String str1,String str2)
    {
        str1 = str1.toLowerCase();
        str2 = str2.toLowerCase();

        // distance[i][j] holds the edit count between the first i characters of str1 and the first
        // j of str2. Row and column zero count pure insertions or deletions.
        int[][] distance = new int[str1.length() + 1][str2.length() + 1];

        for (int i = 0; i <= str1.length(); i++)
        {
            distance[i][0] = i;
        }
        for (int j = 1; j <= str2.length(); j++)
        {
            distance[0][j] = j;
        }

        for (int i = 1; i <= str1.length(); i++)
        {
            for (int j = 1; j <= str2.length(); j++)
            {
                distance[i][j] = minimum(distance[i - 1][j] + 1,
                        distance[i][j - 1] + 1,
                        distance[i - 1][j - 1] + ((str1.charAt(i - 1) == str2.charAt(j - 1)) ? 0 : 1));
            }
        }

        return distance[str1.length()][str2.length()];
    }

    public static double levenshteinNormalized(String s1, String s2)
    {
        int dist = computeLevenshteinDistance(s1, s2);
        int maxLen = Math.max(s1.length(), s2.length());
        if(dist > maxLen)
        {
            dist = maxLen;
        }
        // Example: "kitten" against "sitting" has distance 3 and a longer length of 7, giving 1 -
        // 3/7 ≈ 0.57. Identical strings give 1.0.
        return 1.0D - (double) dist / maxLen;
    }
}
