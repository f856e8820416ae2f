package com.example.noti.notifications

enum class DeveloperExportFormat(val extension: String) {
    JSON("json"),
    CSV("csv"),
}
