package quavinor.phoenix.home;
