/*
 * Defines four toast severity levels, from Success through Error; UiState's important notice
 * defaults to Warning.
 */
package win.nextbit.anynetgo.shared.presentation

enum class ToastKind { Success, Info, Warning, Error }
