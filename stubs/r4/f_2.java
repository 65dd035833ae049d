// Stand-in for the VK Android SDK's VKScope (obfuscated as r4.f_2 in the first commit): only the
// scope the code asks for.
package r4;

public enum f_2 {
    EMAIL
}
