package com.example.noti.ui

enum class AuthMode {
    Login,
    Register,
}
